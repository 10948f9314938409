/*
 * Back handler that pops the top destination off the controller's back stack and ignores
 * popBackStack's boolean result.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class RolesBackAction(
    private val navController: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        navController.popBackStack()
    }
}
