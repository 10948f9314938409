package com.example.familytracker.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FamilyChildrenRouteContent(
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
        sourceInformation(composer, "C251@10294L1474:FamilyTrackerRoot.kt#1jghfj")
        if (isTraceInProgress()) {
            traceEventStart(
                -206455472,
                changed,
                -1,
                "com.example.familytracker.ui.FamilyTrackerRoot.<anonymous>.<anonymous>.<anonymous> (FamilyTrackerRoot.kt:246)"
            )
        }
        // A missing, null or non-numeric familyId argument yields null, so the screen falls back
        // to the selected family instead of failing.
        val familyIdParam = it.arguments?.getString("familyId")?.toLongOrNull()
        val familyId = familyIdParam ?: selectedFamilyId.longValue
        // familyId is resolved once here and captured by both the bottom bar and the role content,
        // so both act on the same family.
        AppScaffold(
            title = "Участники и права",
            showBack = true,
            onBack = FamilyChildrenBackAction(navController),
            bottomBar = composableLambda(composer, 1587164409, true, FamilyBottomBarContent(navController, familyId)),
            content = composableLambda(composer, 1474700213, true, RoleAdminContent(familyId, navController)),
            composer,
            27702,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
