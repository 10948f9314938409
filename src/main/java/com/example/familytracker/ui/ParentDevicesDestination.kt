/*
 * Shows the parent's own devices inside an AppScaffold with a back button, for the family id from
 * the route or the shared selected family id as fallback. Choosing a device opens the route screen
 * for that family and device.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ParentDevicesDestination(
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

        // For familyId 4, opening parent device 9 navigates to "parent-route/4/9"; the back button
        // pops the stack instead of navigating.
        AppScaffold(
            title = "\u041c\u043e\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430",
            showBack = true,
            onBack = { navController.popBackStack() }
        ) { padding ->
            MyParentDevicesScreen(
                familyId = familyId,
                onOpenRoute = { parentId ->
                    navController.navigate("parent-route/$familyId/$parentId")
                },
                modifier = Modifier.padding(padding)
            )
        }
    }
}
