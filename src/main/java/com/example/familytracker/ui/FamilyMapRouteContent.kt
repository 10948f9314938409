package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyMapRouteContent(
    private val 
        selectedFamilyId: MutableLongState,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C218@8815L1206:FamilyTrackerRoot.kt#1jghfj")
        if (isTraceInProgress()) {
            traceEventStart(
                1876095887,
                changed,
                -1,
                "com.example.familytracker.ui.FamilyTrackerRoot.<anonymous>.<anonymous>.<anonymous> (FamilyTrackerRoot.kt:213)"
            )
        }
        // A missing, null or non-numeric familyId argument yields null, so the route falls back to
        // the selected family instead of failing.
        val familyIdParam = it.arguments?.getString("familyId")?.toLongOrNull()
        val familyId = familyIdParam ?: selectedFamilyId.longValue
        // familyId is resolved once here and captured by both the bottom bar and the content, so
        // they always agree on the family.
        AppScaffold(
            title = "Карта семьи",
            showBack = true,
            onBack = FamilyMapBackAction(navController),
            bottomBar = composableLambda(composer, -625251528, true, FamilyMapTopBarContent(navController, familyId)),
            content = composableLambda(composer, -737715724, true, FamilyMapPaddingContent(familyId, navController)),
            composer,
            27702,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
