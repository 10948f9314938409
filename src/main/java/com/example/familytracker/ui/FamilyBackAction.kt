/*
 * Adapts popBackStack on the held controller into a () -> Unit callback.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class FamilyBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
