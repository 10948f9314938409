/*
 * Shows the child details destination as a composable function object. It parses familyId and
 * childDeviceId from the back stack entry's string arguments and passes them to ChildDetailsScreen
 * inside a scaffold with a back button. Both back and deletion pop the back stack. The screen's
 * route callback pushes a child-route destination built from the ids the screen supplies.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ChildDetailsRoute(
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
        // A missing or non-numeric childDeviceId becomes 0L, so "abc" gives null from toLongOrNull
        // and then 0L; unlike the family id, there is no fallback to a selected value.
        val childDeviceId = backStackEntry.arguments?.getString("childDeviceId")?.toLongOrNull()
            ?: 0L
        AppScaffold(
            title = "Ребёнок",
            showBack = true,
            onBack = { navController.popBackStack() }
        ) { innerPadding ->
            ChildDetailsScreen(
                familyId = familyId,
                childDeviceId = childDeviceId,
                onDeleted = { navController.popBackStack() },
                onOpenRoute = { selectedFamilyId, selectedChildDeviceId ->
                    navController.navigate(
                        "child-route/${selectedFamilyId}/${selectedChildDeviceId}"
                    )
                },
                modifier = Modifier.padding(innerPadding)
            )
        }
    }
}
