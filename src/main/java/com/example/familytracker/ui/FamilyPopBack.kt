/*
 * Back handler that pops the current destination from the navigation back stack.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class FamilyPopBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
