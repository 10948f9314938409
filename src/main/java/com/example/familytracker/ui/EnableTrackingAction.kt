/*
 * Turns on location sharing for the current user in one family, in a fixed order: server setting
 * first, then the local service, the stored flag, a tick bump and a family reload. It is used as a
 * no-argument callback launched in the given scope.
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

internal class EnableTrackingAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val context: Context,
    private val permissionRefreshTick: MutableIntState,
    private val family: MutableState<FamilyDetailsResponse?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val familyNameDraft: MutableState<String>,
    private val children: MutableState<List<ChildDeviceResponse>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // All steps share one runCatching. A server failure stops the chain before the service
            // starts or the stored flag changes, and a failure in any later step leaves the
            // earlier steps in place.
            runCatching {
                graph.repository.updateMyMemberSettings(familyId, true)
                ParentLocationService.start(context, familyId)
                ParentTrackingStore.setEnabled(context, true, familyId)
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
            }.onFailure {
                // Only the message of the first failing step is shown, and a failure without a
                // message gets a fixed fallback text.
                error.value = it.message ?: "Не удалось включить передачу координат"
            }
        }
    }
}
