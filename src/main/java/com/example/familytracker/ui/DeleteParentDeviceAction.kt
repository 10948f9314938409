/*
 * Wraps deleting one parent device as a callback that launches a coroutine in the given scope. The
 * coroutine asks the repository to delete the device, then calls loadParentDevices with the shared
 * state holders. Any failure goes into the error state.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteParentDeviceAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val device: ParentDeviceResponse,
    private val actionLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val currentDeviceUuid: String,
    private val currentDeviceName: String,
    private val currentPlatform: String,
    private val loading: MutableState<Boolean>,
    private val devices: MutableState<List<ParentDeviceResponse>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                actionLoading.value = true
                error.value = null
                // If this throws, loadParentDevices is skipped and the list state is left as it
                // was before the call.
                graph.repository.deleteParentDevice(familyId, device.id)
                loadParentDevices(
                    graph = graph,
                    familyId = familyId,
                    currentDeviceUuid = currentDeviceUuid,
                    currentDeviceName = currentDeviceName,
                    currentPlatform = currentPlatform,
                    loading = loading,
                    error = error,
                    devices = devices,
                )
            } catch (t: Throwable) {
                // A null exception message is replaced by the fixed fallback text, so error
                // becomes non-null on every failure.
                error.value = t.message ?: "Не удалось удалить устройство"
            } finally {
                // Runs in finally, so actionLoading drops back to false whether the deletion
                // succeeded or failed.
                actionLoading.value = false
            }
        }
    }
}
