/*
 * Provides the list item that registers the current device with the server and then reloads the
 * parent device list. The button clears the error, calls registerParentDevice with the current
 * device's uuid, name and platform, then stores the fresh list in devices. Its progress is kept in
 * loading, while its enabled state reads actionLoading.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.launch

internal class MyParentDevicesScreenItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val currentDeviceUuid: String,
    private val currentDeviceName: String,
    private val currentPlatform: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val devices: androidx.compose.runtime.MutableState<List<ParentDeviceResponse>>,
    private val actionLoading: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * itemScope is not read; the item is just one full-width button.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        androidx.compose.material3.Button(
                onClick = {
                    scope.launch {
                        // This button sets loading, not actionLoading, so it does not disable
                        // itself or the per-device buttons.
                        loading.value = true
                        error.value = null
                        try {
                            // Registration always runs before the re-read, so the new list can
                            // include this device.
                            graph.repository.registerParentDevice(
                                familyId = familyId,
                                currentDeviceUuid = currentDeviceUuid,
                                deviceName = currentDeviceName,
                                platform = currentPlatform
                            )
                            // The list is re-read from the server after the registration. If
                            // that throws, this line is skipped and devices keeps its previous
                            // value.
                            devices.value = graph.repository.getMyParentDevices(familyId, currentDeviceUuid)
                        } catch (e: Exception) {
                            // A failure in either registration or the re-read produces this same
                            // message.
                            error.value = "Ошибка обновления списка устройств: ${e.message}"
                        } finally {
                            // The flag is reset whether the calls succeed or throw.
                            loading.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionLoading.value,
                content = {
            androidx.compose.material3.Text(text = "Обновить с сервера")
        })
    }
}
