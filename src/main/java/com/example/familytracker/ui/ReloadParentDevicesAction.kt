/*
 * Wraps a plain call to loadParentDevices as a no-argument callback that launches it in the given
 * scope. It gets the family, the current device's identity and the loading, error and devices
 * state holders.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReloadParentDevicesAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val currentDeviceUuid: String,
    private val currentDeviceName: String,
    private val currentPlatform: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val devices: MutableState<List<ParentDeviceResponse>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Nothing here wraps this call in try or sets actionLoading, so a throw from
            // loadParentDevices propagates out of the launched coroutine.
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
        }
    }
}
