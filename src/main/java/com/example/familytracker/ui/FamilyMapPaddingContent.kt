/*
 * Renders the family map screen inside scaffold content padding. It wires the screen's child-route
 * and parent-route callbacks to navigation objects bound to the same controller and family id.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class FamilyMapPaddingContent(
    private val familyId: Long,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // Fresh callback objects are built on every invocation. The modifier applies exactly the
        // padding handed in by the caller.
        FamilyMapScreen(
            familyId = familyId,
            onOpenChildRoute = ChildRouteNavigation(navController, familyId),
            onOpenParentRoute = ParentRouteNavigation(navController, familyId),
            modifier = Modifier.padding(padding)
        )
    }
}
