/*
 * Shows MyInvitesScreen within the padding it is given and goes to the families route after an
 * acceptance.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class MyInvitesContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // When families is on the stack, it and every entry above it are popped before a fresh
        // families entry is pushed, so going back skips this screen.
        MyInvitesScreen(
            onAccepted = {
                navController.navigate("families") { popUpTo("families") { inclusive = true } }
            },
            modifier = Modifier.padding(padding),
        )
    }
}
