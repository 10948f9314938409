/*
 * Navigation destination body for the invites list: a scaffold whose back button pops the stack,
 * with MyInvitesContent as its body, which gets the content lambda's value as padding.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MyInvitesDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // No bottomBar is passed here, unlike the invitation view.
        AppScaffold(
            title = "Мои приглашения",
            showBack = true,
            onBack = { navController.popBackStack() },
            content = { MyInvitesContent(navController)(it) },
        )
    }
}
