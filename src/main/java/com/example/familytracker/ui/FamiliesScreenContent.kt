/*
 * Shows FamiliesScreen inset by the scaffold padding and turns its callbacks into navigation:
 * opening a family or opening the user's invites.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class FamiliesScreenContent(
    private val navController: NavHostController,
    private val selectedFamilyId: MutableLongState
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Opening a family first stores its id in the shared state, so routes whose familyId
        // argument is missing fall back to it, and only then navigates through
        // OpenFamilyMapByIdAction.
        FamiliesScreen(
            onOpenFamily = { familyId ->
                selectedFamilyId.longValue = familyId
                OpenFamilyMapByIdAction(navController)(familyId)
            },
            onOpenMyInvites = { navController.navigate("my-invites") },
            modifier = Modifier.padding(padding)
        )
    }
}
