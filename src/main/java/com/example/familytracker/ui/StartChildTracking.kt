/*
 * Enables tracking for one child device through the repository, then calls loadChildDetails with
 * the same state holders. actionLoading stays true across both calls.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.LastKnownLocationResponse

suspend fun startChildTracking(
    graph: AppGraph,
    childDeviceId: Long,
    actionLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    familyId: Long,
    loading: MutableState<Boolean>,
    familyDetails: MutableState<FamilyDetailsResponse?>,
    childInfo: MutableState<ChildDeviceResponse?>,
    locationData: MutableState<LastKnownLocationResponse?>
) {
    try {
        actionLoading.value = true
        // Cleared first so that a stale message from an earlier attempt is not shown during this
        // one.
        error.value = null
        graph.repository.enableChildTracking(childDeviceId)
        loadChildDetails(graph, familyId, childDeviceId, loading, error, familyDetails, childInfo, locationData)
    } catch (e: Throwable) {
        // A failure in either call lands here, and a null message falls back to a fixed text.
        error.value = e.message ?: "Не удалось включить трекинг"
    } finally {
        actionLoading.value = false
    }
}
