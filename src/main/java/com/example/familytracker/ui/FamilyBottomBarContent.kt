/*
 * Builds the family bottom bar with one tab marked as selected and the other tabs wired to
 * navigate to routes that carry the family id. The map screen's variant uses inline lambdas, and
 * the roles screen's variant uses reusable action objects.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class FamilyMapBottomBarContent(
    private val navController: NavHostController,
    private val familyId: Long
) {

    @Composable
    operator fun invoke() {
        // Tapping the map tab does nothing because the map is already shown; for familyId 5, the
        // roles tab navigates to "roles/5".
        FamilyBottomBar(
            selected = "map",
            onFamilies = { navController.navigate("family/$familyId") },
            onMap = {},
            onRoles = { navController.navigate("roles/$familyId") },
            onInvites = { navController.navigate("invites/$familyId") }
        )
    }
}

/**
 * Bottom bar of the roles screen, with the roles tab selected; tapping it again does nothing.
 */
internal class FamilyBottomBarContent(private val navController: NavHostController, private val familyId: Long) {
    @Composable
    operator fun invoke() {
        FamilyBottomBar(
            selected = "roles",
            onFamilies = NavigateToFamily(navController, familyId),
            onMap = NavigateToFamilyMap(navController, familyId),
            onRoles = DoNothingAction,
            onInvites = NavigateToInvites(navController, familyId),
        )
    }
}
