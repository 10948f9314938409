/*
 * Renders the child route destination: it parses the family and child device ids from the back
 * stack entry's string arguments, then shows ChildRouteContent inside an AppScaffold with a back
 * button wired to ChildRoutePopBack.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ChildRouteComposable(
    private val selectedFamilyId: MutableLongState,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric familyId, such as "abc", makes toLongOrNull yield null, so the
        // current shared selected family id is used instead.
        val familyId = backStackEntry.arguments?.getString("familyId")?.toLongOrNull() ?: selectedFamilyId.longValue
        // An absent or unparsable childDeviceId becomes 0.
        val childDeviceId = backStackEntry.arguments?.getString("childDeviceId")?.toLongOrNull() ?: 0L
        AppScaffold(
            title = "Маршрут",
            showBack = true,
            onBack = ChildRoutePopBack(navController),
            content = { ChildRouteContent(familyId = familyId, childDeviceId = childDeviceId)(it) }
        )
    }
}
