/*
 * Acts as the navigation destination body for viewing one invitation: it reads the family id and
 * token from the back-stack entry's arguments, then builds a scaffold with a back action, a family
 * bottom bar and the invite preview.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class InvitationViewDestination(
    private val selectedFamilyId: MutableLongState,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Falls back to the selected family when the route has no valid id.
        val familyId =
            backStackEntry.arguments
                ?.getString("familyId")
                ?.toLongOrNull()
                ?: selectedFamilyId.longValue
        // A missing token argument becomes an empty string instead of null.
        val token = backStackEntry.arguments?.getString("token") ?: ""

        // Both the bottom bar and its tab routes use the resolved familyId, not the raw route
        // argument.
        AppScaffold(
            title = "Просмотр приглашения",
            showBack = true,
            onBack = PopBackStackAction(navController),
            bottomBar = { FamilyBottomBarHost(navController, familyId)() },
            content = { InvitePreviewRoute(token, navController)(it) },
        )
    }
}
