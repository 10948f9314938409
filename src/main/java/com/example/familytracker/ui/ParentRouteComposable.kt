/*
 * Renders the adult's route destination: it reads the family and parent device ids from the back
 * stack entry's string arguments, then shows ParentRouteContent inside an AppScaffold whose back
 * button uses ParentRoutePopBack.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ParentRouteComposable(
    private val selectedFamilyId: MutableLongState,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When familyId is absent or not a number, toLongOrNull gives null, so the shared selected
        // family id is used instead.
        val familyId = backStackEntry.arguments?.getString("familyId")?.toLongOrNull() ?: selectedFamilyId.longValue
        // A missing or unparsable parentDeviceId falls back to 0.
        val parentDeviceId = backStackEntry.arguments?.getString("parentDeviceId")?.toLongOrNull() ?: 0L
        AppScaffold(
            title = "Маршрут взрослого",
            showBack = true,
            onBack = ParentRoutePopBack(navController),
            content = { ParentRouteContent(familyId = familyId, parentDeviceId = parentDeviceId)(it) }
        )
    }
}
