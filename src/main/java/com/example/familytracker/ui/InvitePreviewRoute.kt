package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

// Shows InvitePreviewScreen inside the scaffold padding; its callback
// navigates back to the families list.

internal class InvitePreviewRoute(
    private val token: String,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        paddingValues: PaddingValues,
    ) {
        InvitePreviewScreen(
            token = token,
            onAccepted = {
                // Back to the families list, popping the screens above it.
                navController.navigate("families") {
                    // With inclusive = true, the existing families entry is popped too, so the new
                    // families destination, loaded afresh, is the only one left.
                    popUpTo("families") { inclusive = true }
                }
            },
            modifier = Modifier.padding(paddingValues),
        )
    }
}
