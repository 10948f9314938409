/*
 * Shows the member settings destination as a composable function object. It parses familyId and
 * memberId from the back stack entry's string arguments and passes them to MemberSettingsScreen
 * inside a scaffold with a back button and a family bottom bar. The bar marks "roles" as selected,
 * and each of its four actions navigates to a family-scoped route. Those routes use the resolved
 * familyId, so a fallback to the selected family also flows into them.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MemberSettingsRoute(
    private val selectedFamilyIdState: MutableLongState,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Falls back to the currently selected family when the route carries no usable id
        val familyId = backStackEntry.arguments?.getString("familyId")?.toLongOrNull()
            ?: selectedFamilyIdState.longValue
        // A missing or non-numeric memberId yields 0L.
        val memberId = backStackEntry.arguments?.getString("memberId")?.toLongOrNull() ?: 0L
        // Both onBack and onDeleted pop one entry, so deleting the member returns to whichever
        // screen opened these settings rather than to a fixed route.
        AppScaffold(
            title = "Настройки участника",
            showBack = true,
            onBack = { navController.popBackStack() },
            bottomBar = {
                FamilyBottomBar(
                    selected = "roles",
                    onFamilies = { navController.navigate("family/${familyId}") },
                    onMap = { navController.navigate("familyMap/${familyId}") },
                    onRoles = { navController.navigate("roles/${familyId}") },
                    onInvites = { navController.navigate("invites/${familyId}") }
                )
            }
        ) { innerPadding ->
            MemberSettingsScreen(
                familyId = familyId,
                memberId = memberId,
                // The screen passes the member's id; the parent-devices route takes the family's.
                onOpenMyParentDevices = { navController.navigate("my-parent-devices/${familyId}") },
                onDeleted = { navController.popBackStack() },
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}
