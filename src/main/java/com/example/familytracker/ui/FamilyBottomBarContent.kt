package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class FamilyBottomBarContent(
    private val navController: NavHostController,
    private val familyId: Long
) {

    @Composable
    operator fun invoke() {
        // Always reports "map" as the current route. Each tab tap pushes a new back stack entry.
        FamilyBottomBar(
            currentRoute = "map",
            onMap = { navController.navigate("family/$familyId") },
            onOpenParent = {},
            onOpenRoles = { navController.navigate("roles/$familyId") },
            onOpenInvites = { navController.navigate("invites/$familyId") }
        )
    }
}
