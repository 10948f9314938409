package com.example.familytracker.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController

internal class FamilyBottomBarContent(private val navController: NavHostController, private val familyId: Long) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C256@10515L397:FamilyTrackerRoot.kt#1jghfj")
        // A masked value of 2 means no parameter change was reported, so the bar is skipped when
        // the composer allows it.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1587164409,
                    changed,
                    -1,
                    "com.example.familytracker.ui.FamilyTrackerRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamilyTrackerRoot.kt:256)"
                )
            }
            FamilyBottomBar(
                role = "roles",
                onOpenFamily = NavigateToFamily(navController, familyId),
                onOpenMap = NavigateToFamilyMap(navController, familyId),
                onOpenChildren = DoNothingAction,
                onOpenInvites = NavigateToInvites(navController, familyId),
                composer,
                3078
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
