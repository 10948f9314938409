package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class FamiliesBarContent(
    private val navController: NavHostController,
    private val familyId: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Map, roles and invites embed familyId in their routes. Families takes no id, and each
        // tap pushes another entry.
        FamilyBottomBar(
            currentRoute = "families",
            openFamilies = { navController.navigate("families") },
            openMap = { navController.navigate("familyMap/$familyId") },
            openRoles = { navController.navigate("roles/$familyId") },
            openInvites = { navController.navigate("invites/$familyId") },
        )
    }
}
