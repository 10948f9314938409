/*
 * Wraps popBackStack as a function value, usable wherever a () -> Unit callback is expected.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController,
) : Function0<Unit> {
    override fun invoke() {
        navController.popBackStack()
    }
}
