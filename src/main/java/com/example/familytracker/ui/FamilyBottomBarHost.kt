/*
 * Binds FamilyBottomBar to one fixed family id, so the families, map and roles tabs each navigate
 * to that family's route.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

// Bottom bar of the invite-preview scaffold, with the invites tab selected.

internal class FamilyBottomBarHost(
    private val navController: NavHostController,
    private val familyId: Long,
) {
    @Composable
    operator fun invoke() {
        // Each tap pushes without popping, so repeated tab switches grow the back stack.
        FamilyBottomBar(
            selected = "invites",
            onFamilies = { navController.navigate("family/$familyId") },
            onMap = { navController.navigate("familyMap/$familyId") },
            onRoles = { navController.navigate("roles/$familyId") },
            onInvites = {},
        )
    }
}
