/*
 * Serves as the navigation destination body for the family map. It resolves which family to show
 * from the back-stack entry, then builds a scaffold with a back action, a bottom bar and the
 * padded map content. All three share that one family id.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyMapRouteContent(
    private val 
        selectedFamilyId: MutableLongState,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument or a non-numeric one yields null; for example "12a" gives null while
        // "12" gives 12.
        val familyIdParam = backStackEntry.arguments?.getString("familyId")?.toLongOrNull()
        // Falls back to the currently selected family. Reading longValue during composition makes
        // this body recompose when that state changes.
        val familyId = familyIdParam ?: selectedFamilyId.longValue
        AppScaffold(
            title = "Карта семьи",
            showBack = true,
            onBack = FamilyBackAction(navController),
            bottomBar = { FamilyMapBottomBarContent(navController, familyId)() },
            content = { FamilyMapPaddingContent(familyId, navController)(it) }
        )
    }
}
