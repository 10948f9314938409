/*
 * Serves as the navigation destination body for the members-and-permissions page. It picks the
 * family id from the back-stack entry or the shared selection, then builds a scaffold with a back
 * action, the family bottom bar and the role admin content. All three share that id.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class RolesRouteContent(
    private val 
        selectedFamilyId: MutableLongState,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Yields null when the argument is absent or not a valid number; for example, "x" gives
        // null.
        val familyIdParam = backStackEntry.arguments?.getString("familyId")?.toLongOrNull()
        // Falls back to the selected family. Reading longValue here subscribes this body to later
        // changes of that state.
        val familyId = familyIdParam ?: selectedFamilyId.longValue
        AppScaffold(
            title = "Участники и права",
            showBack = true,
            onBack = RolesBackAction(navController),
            bottomBar = { FamilyBottomBarContent(navController, familyId)() },
            content = { RoleAdminContent(familyId, navController)(it) }
        )
    }
}
