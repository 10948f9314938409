package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class RoleAdminContent(private val familyId: Long, private val navController: NavHostController) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(
        it: PaddingValues,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C265@10986L764:FamilyTrackerRoot.kt#1jghfj")
        var dirty = changed
        // Bits 1 to 3 of changed describe the padding; when the caller leaves them zero, the
        // padding is compared with the stored value and recorded as 4 (changed) or 2 (same).
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changed(it)) 4 else 2
        }
        // Skip when the padding is unchanged and recomposition may be skipped
        if ((dirty and 0x5b) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1474700213,
                    dirty,
                    -1,
                    "com.example.familytracker.ui.FamilyTrackerRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamilyTrackerRoot.kt:265)"
                )
            }
            // The member and child routes use the captured familyId. The invites and add-child
            // routes use whatever id RoleAdminScreen passes when it invokes them.
            RoleAdminScreen(
                familyId = familyId,
                onMemberClick = NavigateToMemberSettings(navController, familyId),
                onChildClick = NavigateToChild(navController, familyId),
                onOpenInvites = NavigateToInvitesById(navController),
                onAddChild = NavigateToAddChild(navController),
                modifier = Modifier.padding(it),
                composer,
                0,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
