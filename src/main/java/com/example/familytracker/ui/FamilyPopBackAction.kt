/*
 * Wraps popBackStack as a reusable callback that takes no arguments.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

class FamilyPopBackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
