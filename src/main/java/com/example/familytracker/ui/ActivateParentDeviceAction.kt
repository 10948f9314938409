/*
 * Wraps activating one parent device as a no-argument callback. Invoking it launches a coroutine
 * in the given scope that asks the repository to activate the device for the family. It then
 * passes the same family, current-device identity and shared state holders to loadParentDevices,
 * with actionLoading raised for the whole sequence.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivateParentDeviceAction(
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
                // An error left by an earlier attempt is cleared first, so it does not stay on
                // screen while this request runs.
                error.value = null
                graph.repository.activateParentDevice(familyId, device.id)
                // Reached only if the activation call returned without throwing.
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
                // Catches a throw from either the repository call or loadParentDevices; a null
                // message falls back to the fixed text.
                error.value = t.message ?: "Не удалось активировать устройство"
            } finally {
                actionLoading.value = false
            }
        }
    }
}
