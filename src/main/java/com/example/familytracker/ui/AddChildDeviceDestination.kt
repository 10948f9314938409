/*
 * Shows the add-child-device screen inside an AppScaffold for the family id taken from the route,
 * or for the shared selected family id when the route has none. The back button and a successful
 * creation both pop the back stack, so the user returns to the previous destination.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AddChildDeviceDestination(
    private val selectedFamilyIdState: MutableLongState,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Falls back to the selected family when the route has no valid id.
        val familyId = backStackEntry.arguments
            ?.getString("familyId")
            ?.toLongOrNull()
            ?: selectedFamilyIdState.longValue

        // A route argument of "12" gives family 12, while "x" or a missing argument gives the
        // current selectedFamilyIdState value.
        AppScaffold(
            title = "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u0440\u0435\u0431\u0451\u043d\u043a\u0430",
            showBack = true,
            onBack = { navController.popBackStack() }
        ) { padding ->
            AddChildDeviceScreen(
                familyId = familyId,
                onCreated = { navController.popBackStack() },
                modifier = Modifier.padding(padding)
            )
        }
    }
}
