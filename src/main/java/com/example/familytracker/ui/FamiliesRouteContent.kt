/*
 * Renders the families list destination as an AppScaffold with no back button. Its content slot
 * delegates to FamiliesScreenContent, passing the same navigation controller and shared
 * selected-family state, so choices made on that screen are visible to the other routes.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamiliesRouteContent(
    private val navController: NavHostController,
    private val selectedFamilyId: MutableLongState
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AppScaffold(
            title = "Мои семьи",
            showBack = false,
            content = { FamiliesScreenContent(navController, selectedFamilyId)(it) }
        )
    }
}
