/*
 * Disables tracking for one child device through the repository, then calls loadChildDetails with
 * the same state holders. actionLoading stays true across both calls.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.LastKnownLocationResponse

suspend fun stopChildTracking(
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
        error.value = null
        // If this throws, loadChildDetails is skipped and the catch below sets error instead.
        graph.repository.disableChildTracking(childDeviceId)
        loadChildDetails(graph, familyId, childDeviceId, loading, error, familyDetails, childInfo, locationData)
    } catch (e: Throwable) {
        error.value = e.message ?: "Не удалось отключить трекинг"
    } finally {
        // Set in finally so that actionLoading is reset after both success and failure.
        actionLoading.value = false
    }
}
