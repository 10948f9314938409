/*
 * Draws one parent-device row in a lazy list and lets the user act on that device. The row shows
 * the device's details, a button that hands the device to the route callback, an
 * activate-or-deactivate button chosen by the device's current state, and a delete button. Each
 * server action runs in a coroutine on the given scope and follows the same steps: set the shared
 * busy flag, clear the error, call the repository, then reload the list through loadParentDevices.
 * A failure is turned into a message in the error state, and the busy flag is always reset at the
 * end.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.launch

/**
 * Holds the state objects the row writes to, so that one action can update the busy flag, the
 * error text and the device list seen by the rest of the screen. The current device's uuid, name
 * and platform are passed unchanged to loadParentDevices on each reload.
 */
internal class DeviceItemContent(
    private val items: List<ParentDeviceResponse>,
    private val onOpenRoute: (ParentDeviceResponse) -> Unit,
    private val actionLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val currentDeviceUuid: String,
    private val currentDeviceName: String,
    private val currentPlatform: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val devices: androidx.compose.runtime.MutableState<List<ParentDeviceResponse>>,
) {
    /**
     * Called once per list index; itemScope is not read, and an index outside items throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val device = items[index]
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = device.deviceName,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
            androidx.compose.material3.Text(text = "ID устройства: ${device.id}")
            androidx.compose.material3.Text(text = "Платформа: ${device.platform}")
            androidx.compose.material3.Text(text = "UUID: ${device.deviceUuid}")
            // Shows the active flag as "да" or "нет".
            androidx.compose.material3.Text(text = "Активно: ${if (device.active) "да" else "нет"}")
            androidx.compose.material3.Text(text = "Роль: ${device.role}")
            androidx.compose.material3.Text(text = "Участник: ${device.shownName}")
             // A null last-seen time is shown as a dash instead of the word null.
             androidx.compose.material3.Text(text = "Last seen: ${device.lastSeenAt ?: "—"}")
            androidx.compose.material3.Text(text = "Created at: ${device.createdAt ?: "—"}")
            // The extra line appears only when the server marks this record as the current device.
            if (device.currentDevice) {
                androidx.compose.material3.Text(text = "Это текущее устройство")
            }
            // This button is never disabled by actionLoading and makes no request; it only passes
            // this row's device to onOpenRoute.
            androidx.compose.material3.Button(
                onClick = {
                    onOpenRoute(device)
                },
                modifier = Modifier.fillMaxWidth(),
                content = {
                androidx.compose.material3.Text(text = "Показать маршрут")
            }
            )
            // The device's state decides which action is offered: an active device gets the
            // deactivate button, an inactive one gets the activate button, and never both.
            if (device.active) {
                androidx.compose.material3.OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The flag is set before the request so that every action button
                            // reading it, including these enabled checks, turns off while the call
                            // is pending.
                            actionLoading.value = true
                            error.value = null
                            try {
                                graph.repository.deactivateParentDevice(familyId, device.id)
                                // Runs only if deactivation did not throw. It receives loading, error
                                // and devices so it can update the shared list and report its own
                                // failure.
                                loadParentDevices(
                                    graph = graph,
                                    familyId = familyId,
                                    currentDeviceUuid = currentDeviceUuid,
                                    currentDeviceName = currentDeviceName,
                                    currentPlatform = currentPlatform,
                                    loading = loading,
                                    error = error,
                                    devices = devices
                                )
                            } catch (e: Exception) {
                                // If e.message is null, the string template prints the text null
                                // after the prefix.
                                error.value = "Ошибка отключения устройства: ${e.message}"
                            } finally {
                                // The finally block clears the flag after success or failure.
                                // Without it, one thrown request would leave the action buttons
                                // disabled for good.
                                actionLoading.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionLoading.value,
                    content = {
                    androidx.compose.material3.Text(text = "Отключить устройство")
                }
                )
            } else {
                androidx.compose.material3.OutlinedButton(
                    onClick = {
                        scope.launch {
                            actionLoading.value = true
                            error.value = null
                            try {
                                // If this throws, the reload below is skipped and control goes to
                                // the activation error message.
                                graph.repository.activateParentDevice(familyId, device.id)
                                // Runs only if activation did not throw; it reports its own failure.
                                loadParentDevices(
                                    graph = graph,
                                    familyId = familyId,
                                    currentDeviceUuid = currentDeviceUuid,
                                    currentDeviceName = currentDeviceName,
                                    currentPlatform = currentPlatform,
                                    loading = loading,
                                    error = error,
                                    devices = devices
                                )
                            } catch (e: Exception) {
                                error.value = "Ошибка активации устройства: ${e.message}"
                            } finally {
                                actionLoading.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionLoading.value,
                    content = {
                    androidx.compose.material3.Text(text = "Активировать устройство")
                }
                )
            }
            // Delete is offered whether the device is active or not.
            androidx.compose.material3.OutlinedButton(
                onClick = {
                    scope.launch {
                        actionLoading.value = true
                        error.value = null
                        try {
                            // Delete follows the same order as the other actions: the list is
                            // reloaded only after the server call returns without throwing.
                            graph.repository.deleteParentDevice(familyId, device.id)
                            loadParentDevices(
                                graph = graph,
                                familyId = familyId,
                                currentDeviceUuid = currentDeviceUuid,
                                currentDeviceName = currentDeviceName,
                                currentPlatform = currentPlatform,
                                loading = loading,
                                error = error,
                                devices = devices
                            )
                        } catch (e: Exception) {
                            // A delete failure replaces the error that was cleared at the start of
                            // this action.
                            error.value = "Ошибка удаления устройства: ${e.message}"
                        } finally {
                            actionLoading.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionLoading.value,
                content = {
                androidx.compose.material3.Text(text = "Удалить устройство")
            }
            )
        }
        // The divider is placed outside the Column, so it comes after each row's buttons and
        // separates it from the next row.
        androidx.compose.material3.HorizontalDivider()
    }
}
