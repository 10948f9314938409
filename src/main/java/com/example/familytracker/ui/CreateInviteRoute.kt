/*
 * Composable route invoked for the invite-creation destination. The resolved id is captured by
 * every navigation lambda, so the bottom-bar tabs and the invite preview all target the same
 * family. The invites callback is empty because that tab is the current screen.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Resolves familyId (back-stack argument, otherwise the selected family) and
// shows the invites scaffold with bottom bar + CreateInviteScreen.

internal class CreateInviteRoute(
    private val selectedFamilyIdState: MutableLongState,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing, non-numeric or out-of-range argument falls back to the shared state. For
        // example, "42" gives 42L, while "abc" makes toLongOrNull return null, so the selected
        // family's id is used.
        val familyId =
            backStackEntry.arguments?.getString("familyId")?.toLongOrNull()
                ?: selectedFamilyIdState.longValue

        // Back pops one entry, while each tab pushes a new destination onto the stack.
        AppScaffold(
            title = "Приглашения",
            showBack = true,
            onBack = { navController.popBackStack() },
            bottomBar = {
                FamilyBottomBar(
                    selected = "invites",
                    onFamilies = { navController.navigate("family/$familyId") },
                    onMap = { navController.navigate("familyMap/$familyId") },
                    onRoles = { navController.navigate("roles/$familyId") },
                    onInvites = {},
                )
            },
        ) { padding ->
            CreateInviteScreen(
                familyId = familyId,
                onOpenInvitePreview = { token ->
                    navController.navigate("invite/$familyId/$token")
                },
                modifier = Modifier.padding(padding),
            )
        }
    }
}
