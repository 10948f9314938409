/*
 * Shows one family's parent devices and lets the user open, toggle or delete each one. When the
 * screen appears, and whenever familyId changes, it runs loadParentDevices. That call registers
 * this device, fetches the list and writes the result into MutableState holders that the screen
 * owns. The composable reads those holders to choose one of three views: a spinner, an error with
 * a retry button, or the device list. Row actions write to the same holders, so a failed toggle
 * swaps the whole list for the error view until a reload succeeds.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.DeviceIdentity
import com.example.familytracker.data.ParentDeviceResponse
import kotlinx.coroutines.launch

/**
 * onOpenRoute receives the id of the tapped device card; by default the tap does nothing.
 */
@Composable
fun MyParentDevicesScreen(
    familyId: Long,
    onOpenRoute: (Long) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val graph = LocalAppGraph.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, along
    // with any action still in flight.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The holders are kept as well, for the actions and loadParentDevices that take them.
    val loadingState = remember { mutableStateOf(true) }
    // A single flag is shared by every row, so one pending toggle disables all toggle, delete and
    // refresh buttons at once; the retry button in the error view is not gated by it.
    val actionLoadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val devicesState = remember { mutableStateOf<List<ParentDeviceResponse>>(emptyList()) }
    // The screen only reads loading and devices, so they are read-only delegates; actionLoading
    // and error are vars because the toggle handler writes to them.
    val loading by loadingState
    var actionLoading by actionLoadingState
    var error by errorState
    val devices by devicesState

    // The UUID and name are computed once per composition, while the platform on the line below is
    // read again on every recomposition.
    val currentDeviceUuid = remember { DeviceIdentity.currentDeviceUuid(context) }
    val currentDeviceName = remember { DeviceIdentity.currentDeviceName() }
    val currentPlatform = DeviceIdentity.currentPlatform()

    // The holders themselves are passed rather than their values, so writes made inside the
    // suspend function trigger recomposition here.
    suspend fun load() = loadParentDevices(
        graph = graph,
        familyId = familyId,
        currentDeviceUuid = currentDeviceUuid,
        currentDeviceName = currentDeviceName,
        currentPlatform = currentPlatform,
        loading = loadingState,
        error = errorState,
        devices = devicesState,
    )

    // Keyed on familyId, so a new family cancels the running load and starts a fresh one.
    LaunchedEffect(familyId) {
        load()
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                text = "Мои устройства",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }

        when {
            // loading starts as true, so the first frame shows this spinner instead of the empty
            // card. Every later reload, including the one after a toggle, also replaces the whole
            // list with it.
            loading -> {
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator()
                        Text("Загружаем список устройств…")
                    }
                }
            }

            // An error takes precedence over the list, so any stale devices stay hidden. A
            // delegated var cannot be smart-cast, so orEmpty only supplies the String type; this
            // branch already guarantees the value is non-null.
            error != null -> {
                item {
                    ErrorCard(error = error.orEmpty())
                }
                item {
                    // load clears error before it starts, so a successful retry brings the list
                    // back.
                    Button(
                        onClick = { scope.launch { load() } },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Повторить")
                    }
                }
            }

            else -> {
                if (devices.isEmpty()) {
                    item {
                        EmptyStateCard(text = "Пока нет добавленных устройств")
                    }
                } else {
                    // Tapping anywhere on the card passes that device's id to onOpenRoute.
                    items(devices) { device ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenRoute(device.id) },
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(device.deviceName, fontWeight = FontWeight.Bold)
                                    // A null platform is shown as a dash.
                                    Text("Платформа: ${device.platform ?: "—"}")
                                    Text(
                                        text = if (device.currentDevice) "Текущее устройство" else "Обычное устройство",
                                        color = if (device.currentDevice) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                    )
                                    Text(
                                        text = if (device.active) "Статус: активно" else "Статус: отключено",
                                        color = if (device.active) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.error
                                        },
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }

                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(
                                    enabled = !actionLoading,
                                    onClick = {
                                        scope.launch {
                                            // The flag is raised before the request and cleared in
                                            // finally, so the buttons come back even if the call
                                            // throws.
                                            actionLoading = true
                                            try {
                                                // The current state picks the direction: an active
                                                // device is deactivated and an inactive one is
                                                // activated, matching the button label below.
                                                if (device.active) {
                                                    graph.repository.deactivateParentDevice(familyId, device.id)
                                                } else {
                                                    graph.repository.activateParentDevice(familyId, device.id)
                                                }
                                                // device is a snapshot from the list, so a reload is
                                                // needed for the row to show its new status. load
                                                // catches its own failures, so the catch below only
                                                // sees activate or deactivate errors.
                                                load()
                                            } catch (e: Throwable) {
                                                // Setting error switches the whole screen to the
                                                // error view on the next recomposition.
                                                error = e.message ?: "Не удалось изменить статус устройства"
                                            } finally {
                                                actionLoading = false
                                            }
                                        }
                                    },
                                ) {
                                    Text(if (device.active) "Отключить" else "Включить")
                                }
                                // The delete handler is built from the scope, this row's device,
                                // the shared action and error holders, and everything load needs.
                                OutlinedButton(
                                    enabled = !actionLoading,
                                    onClick = DeleteParentDeviceAction(
                                        scope, graph, familyId, device, actionLoadingState, errorState,
                                        currentDeviceUuid, currentDeviceName, currentPlatform, loadingState, devicesState,
                                    ),
                                ) {
                                    Text("Удалить")
                                }
                                }
                            }
                        }
                    }
                }

                // The current-device card follows both the empty card and the filled list, but it
                // is not shown in the loading or error views.
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text("Текущее устройство", fontWeight = FontWeight.SemiBold)
                            Text(currentDeviceName, fontWeight = FontWeight.Bold)
                            Text("Платформа: $currentPlatform")
                            // Refresh runs registration and the fetch again; it stays disabled
                            // while a row action is pending.
                            Button(
                                enabled = !actionLoading,
                                onClick = { scope.launch { load() } },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Обновить")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Registers this device for the family first, so it appears in the list, then reloads the
 * family's parent devices of the signed-in member. Failures are reported through error.
 */
internal suspend fun loadParentDevices(
    graph: AppGraph,
    familyId: Long,
    currentDeviceUuid: String,
    currentDeviceName: String,
    currentPlatform: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    devices: MutableState<List<ParentDeviceResponse>>,
) {
    try {
        // The spinner and cleared error are set inside try, so the finally block always undoes the
        // spinner.
        loading.value = true
        error.value = null
        // Registration runs first; if it throws, the fetch is skipped and devices keeps its
        // previous list.
        graph.repository.registerParentDevice(
            familyId = familyId,
            currentDeviceUuid = currentDeviceUuid,
            deviceName = currentDeviceName,
            platform = currentPlatform,
        )
        // The fetched list replaces the old one as a whole, and it is passed the same UUID used
        // for registration.
        devices.value = graph.repository.getMyParentDevices(
            familyId = familyId,
            currentDeviceUuid = currentDeviceUuid,
        )
    } catch (e: Throwable) {
        // Exceptions without a message fall back to a fixed text, so the error view never shows a
        // blank reason.
        error.value = e.message ?: "Не удалось загрузить устройства"
    } finally {
        // This runs on both success and failure, so loading never stays true after a load ends.
        loading.value = false
    }
}

@Composable
internal fun ErrorCard(error: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Card and the padding on the text, so the card fills the
    // width with its content inset by 16dp.
    Card(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Ошибка: $error",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
internal fun EmptyStateCard(text: String, modifier: Modifier = Modifier) {
    // Laid out the same way as ErrorCard, but drawn in the muted onSurfaceVariant colour and
    // without a label.
    Card(modifier = modifier.fillMaxWidth()) {
        Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
