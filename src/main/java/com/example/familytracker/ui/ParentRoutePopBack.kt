/*
 * Back handler for the adult route screen that pops the current destination off the navigation
 * back stack.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class ParentRoutePopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
