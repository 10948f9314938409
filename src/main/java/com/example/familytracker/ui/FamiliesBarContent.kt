/*
 * Builds the family bottom bar with the families tab selected: families goes to a fixed route,
 * while map, roles and invites append the family id held since construction, for example roles/4.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class FamiliesBarContent(
    private val navController: NavHostController,
    private val familyId: Long,
) {
    @Composable
    operator fun invoke() {
        FamilyBottomBar(
            selected = "families",
            onFamilies = { navController.navigate("families") },
            onMap = { navController.navigate("familyMap/$familyId") },
            onRoles = { navController.navigate("roles/$familyId") },
            onInvites = { navController.navigate("invites/$familyId") },
        )
    }
}
