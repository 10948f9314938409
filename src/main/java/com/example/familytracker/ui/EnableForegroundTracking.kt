/*
 * Turns on sharing of the parent's own location for one family. It records consent on the server,
 * starts the foreground location service, marks tracking enabled locally, then reloads the family
 * into the Compose state holders. Each step runs only if the previous one did not throw, and any
 * failure ends up in the error state.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.tracking.ParentLocationService
import com.example.familytracker.tracking.ParentTrackingStore

internal suspend fun enableForegroundTracking(
    graph: AppGraph,
    familyId: Long,
    context: Context,
    family: MutableState<FamilyDetailsResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    familyNameDraft: MutableState<String>,
    children: MutableState<List<ChildDeviceResponse>>
) {
    // The server call comes first, so a rejected consent leaves the service stopped and the local
    // flag unchanged.
    runCatching {
        // 1) Сохраняем согласие на сервере родительского участника
        graph.repository.updateMyMemberSettings(familyId, true)

        // 2) Запускаем foreground service и включаем трекинг локально
        ParentLocationService.start(context, familyId)
        // This runs after the start call, so the local flag is set only once the service start has
        // returned.
        ParentTrackingStore.setEnabled(context, true, familyId)

        // The reload gets every state holder, so the screen picks up the updated family data.
        loadFamily(graph, familyId, family, loading, refreshing, error, familyNameDraft, children, isRefresh = false)
    }.onFailure {
        // An exception with a null message falls back to the fixed user-facing text.
        error.value = it.message ?: "Не удалось включить передачу координат"
    }
}
