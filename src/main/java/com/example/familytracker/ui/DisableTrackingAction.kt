/*
 * Turns off location sharing for the current user in one family. The server setting is cleared
 * first, then local tracking is shut down and the family state is reloaded. It is used as a plain
 * no-argument callback and writes results only into the Compose states it was given.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.tracking.ParentLocationService
import com.example.familytracker.tracking.ParentTrackingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DisableTrackingAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val context: Context,
    private val error: MutableState<String?>,
    private val permissionRefreshTick: MutableIntState,
    private val family: MutableState<FamilyDetailsResponse?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val familyNameDraft: MutableState<String>,
    private val children: MutableState<List<ChildDeviceResponse>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                graph.repository.updateMyMemberSettings(familyId, false)
            } catch (throwable: Throwable) {
                // Any failure, including one with no message, becomes a visible error string, and
                // the finally block still runs afterwards.
                error.value = throwable.message ?: "Не удалось выключить серверную передачу координат"
            } finally {
                // Local tracking is stopped even when the server update fails.
                ParentLocationService.stop(context)
                // The disabled flag is stored with a null family id, so no family stays recorded
                // as tracked.
                ParentTrackingStore.setEnabled(context, false, null)
                // Incrementing the tick gives readers of this state a new value, which prompts
                // permission and tracking status to be read again.
                permissionRefreshTick.intValue++
                loadFamily(
                    graph = graph,
                    familyId = familyId,
                    family = family,
                    loading = loading,
                    refreshing = refreshing,
                    error = error,
                    familyNameDraft = familyNameDraft,
                    children = children,
                    isRefresh = false
                )
            }
        }
    }
}
