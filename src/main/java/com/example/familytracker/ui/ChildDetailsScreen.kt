/*
 * Shows a child device card: family details, the device's entry from the family's device list and
 * its last known location. From the card a member can regenerate the settings PIN, disable or
 * enable tracking, reload, open the route map or delete the device. All data lives in remembered
 * Compose state inside ChildDetailsScreen. The private suspend helpers receive setter lambdas
 * instead of that state, so coroutines from LaunchedEffect or from buttons can write to it.
 * loadChildData is the shared fetch step: refreshLocation repeats it with its own error text,
 * disableTracking and enableTracking run it after their server call, and loadChildDetails exposes
 * it to MutableState holders.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.LastKnownLocationResponse
import kotlinx.coroutines.launch

/**
 * Shows one child device of one family. onDeleted is called only after the server delete succeeds.
 * onOpenRoute receives the same ids the screen was opened with and does nothing by default.
 */
@Composable
fun ChildDetailsScreen(
    familyId: Long,
    childDeviceId: Long,
    onDeleted: () -> Unit,
    onOpenRoute: (familyId: Long, childDeviceId: Long) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier
) {
    // Every network call on this screen goes through this graph's repository; the graph is read
    // from the composition and passed to each helper.
    val appGraph = LocalAppGraph.current

    // Button actions launch in this scope, so their coroutines are cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Starts true so the first frame shows the spinner rather than the "Нет данных" branch before
    // the LaunchedEffect load begins.
    var isLoading by remember { mutableStateOf(true) }
    // isActionLoading covers tracking on/off, isDeleteLoading the delete call and pinRefreshing
    // the PIN call. The action buttons check the first two flags; the PIN button checks all three.
    var isActionLoading by remember { mutableStateOf(false) }
    var isDeleteLoading by remember { mutableStateOf(false) }
    var pinRefreshing by remember { mutableStateOf(false) }
    // Set by the delete button; the confirmation dialog below is composed only while this is true.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // The three loaded values are set one at a time as each request returns. After a failed load,
    // some may hold new data while the rest keep their earlier value, which is null on the first
    // load.
    var familyDetails by remember { mutableStateOf<FamilyDetailsResponse?>(null) }
    var locationData by remember { mutableStateOf<LastKnownLocationResponse?>(null) }
    var childInfo by remember { mutableStateOf<ChildDeviceResponse?>(null) }
    // Holds the latest failure message. Each load or action clears it first, and where it appears
    // depends on whether any card data is present.
    var errorText by remember { mutableStateOf<String?>(null) }

    // Runs the first load. Whenever familyId or childDeviceId changes, it cancels the running load
    // and starts again.
    LaunchedEffect(familyId, childDeviceId) {
        loadChildData(
            appGraph = appGraph,
            familyId = familyId,
            childDeviceId = childDeviceId,
            setLoading = { isLoading = it },
            setErrorText = { errorText = it },
            setFamilyDetails = { familyDetails = it },
            setChildInfo = { childInfo = it },
            setLocationData = { locationData = it }
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isDeleteLoading) {
                    // Back and outside taps are ignored while the delete request runs, so the
                    // dialog cannot close mid-request.
                    showDeleteDialog = false
                }
            },
            title = { Text("Удалить устройство?") },
            text = {
                Text(
                    "Устройство будет мягко удалено с сервера и больше не сможет работать под этим аккаунтом. Для повторного подключения потребуется новый QR-код."
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !isDeleteLoading,
                    onClick = {
                        coroutineScope.launch {
                            // Clears an older error so the card reflects only this attempt.
                            errorText = null
                            isDeleteLoading = true

                            // runCatching turns a thrown repository error into the onFailure
                            // branch instead of ending the coroutine with an exception.
                            runCatching {
                                appGraph.repository.deleteChildDevice(
                                    childDeviceId = childDeviceId
                                )
                            }.onSuccess {
                                isDeleteLoading = false
                                showDeleteDialog = false
                                // Navigation away from the screen happens only here, after the
                                // server has confirmed the delete.
                                onDeleted()
                            }.onFailure {
                                // On failure the dialog also closes and the device stays on
                                // screen. The message shows in the card's inline error line, or in
                                // the full error view if no card data exists.
                                errorText = it.message
                                    ?: "Не удалось удалить устройство"
                                isDeleteLoading = false
                                showDeleteDialog = false
                            }
                        }
                    }
                ) {
                    Text(if (isDeleteLoading) "Удаляем..." else "Удалить")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleteLoading,
                    onClick = {
                        showDeleteDialog = false
                    }
                ) {
                    Text("Отмена")
                }
            }
        )
    }
    // Scrollable column; statusBarsPadding keeps the title below the system status bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Карточка ребёнка",
            style = MaterialTheme.typography.headlineSmall
        )

        // Branch order matters: loading wins over everything, then an error with no card data,
        // then empty data, and only then the card. For example, an error while childInfo is set
        // falls through to the card, which shows the error inline.
        when {
            isLoading -> {
                CircularProgressIndicator()
            }

            // The full error view with retry appears only when neither the device entry nor the
            // location is present. A loaded familyDetails alone does not count as card data.
            errorText != null && childInfo == null && locationData == null -> {
                Text(
                    text = "Ошибка: $errorText",
                    color = MaterialTheme.colorScheme.error
                )

                // Retry runs the same load as the initial LaunchedEffect.
                Button(
                    onClick = {
                        coroutineScope.launch {
                            loadChildData(
                                appGraph = appGraph,
                                familyId = familyId,
                                childDeviceId = childDeviceId,
                                setLoading = { isLoading = it },
                                setErrorText = { errorText = it },
                                setFamilyDetails = { familyDetails = it },
                                setChildInfo = { childInfo = it },
                                setLocationData = { locationData = it }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Обновить")
                }
            }
            // Reached with no error set but no device entry and no location. One example is a
            // device id missing from the family's device list while no location is returned.
            locationData == null && childInfo == null -> {
                Text("Нет данных")
            }
            else -> {
                // The name falls back from the device entry to the location record and then to a
                // fixed placeholder.
                val childName = childInfo?.childName
                    ?: locationData?.childName
                    ?: "Ребёнок"
                // Delete is allowed for role OWNER or for a member whose permissions contain
                // REMOVE_CHILD_DEVICE. For example, role "MEMBER" with permissions containing
                // "REMOVE_CHILD_DEVICE" gives true. While familyDetails is null, both checks are
                // false.
                val canRemoveChildDevice =
                    familyDetails?.myRole == "OWNER" ||
                            familyDetails?.myPermissions?.contains("REMOVE_CHILD_DEVICE") == true
                Text(
                    text = childName,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(text = "familyId: $familyId")
                Text(text = "childDeviceId: $childDeviceId")
                // Missing fields print a dash instead of "null".
                Text(text = "UUID: ${childInfo?.deviceUuid ?: "—"}")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "PIN настроек: ${childInfo?.settingsPin ?: "—"}",
                        modifier = Modifier.weight(1f)
                    )
                    // Regenerates the settings PIN on the server and merges only the new PIN into
                    // the card.
                    IconButton(
                        onClick = {
                            coroutineScope.launch {
                                // pinRefreshing disables this button and swaps its glyph until the
                                // request ends.
                                pinRefreshing = true
                                errorText = null
                                runCatching {
                                    appGraph.repository.regenerateChildDeviceSettingsPin(childDeviceId)
                                }.onSuccess { pinResponse ->
                                    val old = childInfo
                                    // Merges the new PIN into the current card and takes only
                                    // settingsPin from the response. Other fields are kept from
                                    // childInfo. If childInfo was null, id comes from the response,
                                    // the name from the location record, active defaults to false
                                    // and trackingEnabled to true. For example, with no prior card
                                    // the screen then shows "Активно: нет" and "Трекинг: включён".
                                    childInfo = ChildDeviceResponse(
                                        id = old?.id ?: pinResponse.childDeviceId,
                                        familyId = old?.familyId,
                                        childName = old?.childName ?: locationData?.childName ?: "Ребёнок",
                                        deviceUuid = old?.deviceUuid ?: "—",
                                        settingsPin = pinResponse.settingsPin,
                                        platform = old?.platform ?: "—",
                                        active = old?.active ?: false,
                                        deviceApiToken = old?.deviceApiToken,
                                        deviceTokenCreatedAt = old?.deviceTokenCreatedAt,
                                        pairCode = old?.pairCode,
                                        pairCodeExpiresAt = old?.pairCodeExpiresAt,
                                        pairCodeNextRefreshAt = old?.pairCodeNextRefreshAt,
                                        trackingEnabled = old?.trackingEnabled ?: true,
                                        trackingDisabledAt = old?.trackingDisabledAt,
                                        trackingDisabledByMemberId = old?.trackingDisabledByMemberId
                                    )
                                }.onFailure {
                                    // On failure childInfo is left untouched, so the old PIN stays
                                    // visible next to the error.
                                    errorText = it.message ?: "Не удалось обновить PIN"
                                }
                                // Reset after both outcomes so the button becomes usable again.
                                pinRefreshing = false
                            }
                        },
                        enabled = !pinRefreshing && !isActionLoading && !isDeleteLoading
                    ) {
                        Text(if (pinRefreshing) "…" else "↻")
                    }
                }
                Text(text = "Платформа: ${childInfo?.platform ?: "—"}")
                // Three states: active == true shows "да", a loaded entry whose active is not true
                // shows "нет", and no entry shows a dash.
                Text(
                    text = "Активно: ${
                        when {
                            childInfo?.active == true -> "да"
                            childInfo != null -> "нет"
                            else -> "—"
                        }
                    }"
                )
                // Same three-state rule as above, applied to trackingEnabled.
                Text(
                    text = "Трекинг: ${
                        when {
                            childInfo?.trackingEnabled == true -> "включён"
                            childInfo != null -> "выключен"
                            else -> "—"
                        }
                    }"
                )

                // This button only opens the confirmation dialog; the delete request itself runs
                // from the dialog's confirm button.
                if (canRemoveChildDevice) {
                    OutlinedButton(
                        enabled = !isActionLoading && !isDeleteLoading,
                        onClick = {
                            showDeleteDialog = true
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (isDeleteLoading) "Удаляем..." else "Удалить устройство")
                    }
                } else {
                    // Without the role or the permission, this explanation replaces the button.
                    Text(
                        text = "Удаление устройства недоступно: нужно право REMOVE_CHILD_DEVICE или роль OWNER.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // These two lines appear only when the device entry records who disabled tracking
                // and when.
                if (childInfo?.trackingDisabledByMemberId != null) {
                    Text(
                        text = "Отключил memberId: ${childInfo?.trackingDisabledByMemberId}"
                    )
                }
                if (childInfo?.trackingDisabledAt != null) {
                    Text(
                        text = "Отключён: ${childInfo?.trackingDisabledAt}"
                    )
                }
                // Each location field shows a dash when either the location record or that field
                // is null.
                Text(text = "Latitude: ${locationData?.latitude ?: "—"}")
                Text(text = "Longitude: ${locationData?.longitude ?: "—"}")
                Text(text = "Accuracy: ${locationData?.accuracy ?: "—"}")
                Text(text = "Battery: ${locationData?.batteryLevel ?: "—"}")
                Text(text = "Recorded at: ${locationData?.recordedAt ?: "—"}")
                Text(text = "Updated at: ${locationData?.updatedAt ?: "—"}")

                // Only navigates; no request is made here.
                OutlinedButton(
                    enabled = !isActionLoading && !isDeleteLoading,
                    onClick = {
                        onOpenRoute(familyId, childDeviceId)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Карта маршрутов")
                }

                // Inline error for failures that happen while card data is present, such as a
                // failed PIN refresh, delete or tracking call.
                if (errorText != null) {
                    Text(
                        text = "Ошибка: $errorText",
                        color = MaterialTheme.colorScheme.error
                    )
                }

                // Both tracking buttons stay visible whatever trackingEnabled currently says; each
                // sends its request and then reloads the card.
                Button(
                    enabled = !isActionLoading && !isDeleteLoading,
                    onClick = {
                        coroutineScope.launch {
                            disableTracking(
                                appGraph = appGraph,
                                childDeviceId = childDeviceId,
                                setActionLoading = { isActionLoading = it },
                                setErrorText = { errorText = it },
                                familyId = familyId,
                                setLoading = { isLoading = it },
                                setFamilyDetails = { familyDetails = it },
                                setChildInfo = { childInfo = it },
                                setLocationData = { locationData = it }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isActionLoading) "Выполняется..." else "Отключить трекинг")
                }

                OutlinedButton(
                    enabled = !isActionLoading && !isDeleteLoading,
                    onClick = {
                        coroutineScope.launch {
                            enableTracking(
                                appGraph = appGraph,
                                childDeviceId = childDeviceId,
                                setActionLoading = { isActionLoading = it },
                                setErrorText = { errorText = it },
                                familyId = familyId,
                                setLoading = { isLoading = it },
                                setFamilyDetails = { familyDetails = it },
                                setChildInfo = { childInfo = it },
                                setLocationData = { locationData = it }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isActionLoading) "Выполняется..." else "Включить трекинг")
                }

                // Reloads family details, the device entry and the location, not just the
                // location. The whole card shows the spinner meanwhile.
                OutlinedButton(
                    enabled = !isActionLoading && !isDeleteLoading,
                    onClick = {
                        coroutineScope.launch {
                            refreshLocation(
                                appGraph = appGraph,
                                familyId = familyId,
                                childDeviceId = childDeviceId,
                                setLoading = { isLoading = it },
                                setErrorText = { errorText = it },
                                setFamilyDetails = { familyDetails = it },
                                setChildInfo = { childInfo = it },
                                setLocationData = { locationData = it }
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Обновить локально")
                }
                }
        }
    }
}
/**
 * Fetches in a fixed order: family details, then the family's device list filtered by
 * childDeviceId, then the last known location. Each setter runs right after its request, so a
 * failure stops the chain and leaves later values as they were. Request errors are caught here and
 * reported through setErrorText, so callers get no exception from them.
 */
private suspend fun loadChildData(
    appGraph: AppGraph,
    familyId: Long,
    childDeviceId: Long,
    setLoading: (Boolean) -> Unit,
    setErrorText: (String?) -> Unit,
    setFamilyDetails: (FamilyDetailsResponse?) -> Unit,
    setChildInfo: (ChildDeviceResponse?) -> Unit,
    setLocationData: (LastKnownLocationResponse?) -> Unit
) {
    // Set before the first suspending call so the screen switches to the spinner at once.
    setLoading(true)
    setErrorText(null)

    runCatching {
        val familyDetails = appGraph.repository.getFamilyDetails(familyId)
        setFamilyDetails(familyDetails)

        // The entry is taken from the family's full list. If no entry has this id, childInfo
        // becomes null without raising an error.
        val childFromFamily = appGraph.repository
            .getChildDevicesByFamily(familyId)
            .firstOrNull { it.id == childDeviceId }
        setChildInfo(childFromFamily)

        // The location is requested even when the device was not found in the family list.
        val location = appGraph.repository.getLastKnownLocation(childDeviceId)
        setLocationData(location)
    }.onFailure {
        // Uses the exception's message when it has one, otherwise a fixed fallback text.
        setErrorText(it.message ?: "Не удалось загрузить данные ребёнка")
    }

    // Runs after both success and failure, so the spinner clears either way.
    setLoading(false)
}

/**
 * MutableState form of loadChildData, for startChildTracking and stopChildTracking.
 */
internal suspend fun loadChildDetails(
    graph: AppGraph,
    familyId: Long,
    childDeviceId: Long,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    familyDetails: MutableState<FamilyDetailsResponse?>,
    childInfo: MutableState<ChildDeviceResponse?>,
    locationData: MutableState<LastKnownLocationResponse?>
) = loadChildData(
    appGraph = graph,
    familyId = familyId,
    childDeviceId = childDeviceId,
    setLoading = { loading.value = it },
    setErrorText = { error.value = it },
    setFamilyDetails = { familyDetails.value = it },
    setChildInfo = { childInfo.value = it },
    setLocationData = { locationData.value = it }
)

/**
 * Same three requests in the same order as loadChildData; only the fallback error text differs. It
 * does not touch isActionLoading, so the card is replaced by the spinner instead.
 */
private suspend fun refreshLocation(
    appGraph: AppGraph,
    familyId: Long,
    childDeviceId: Long,
    setLoading: (Boolean) -> Unit,
    setErrorText: (String?) -> Unit,
    setFamilyDetails: (FamilyDetailsResponse?) -> Unit,
    setChildInfo: (ChildDeviceResponse?) -> Unit,
    setLocationData: (LastKnownLocationResponse?) -> Unit
) {
    setLoading(true)
    setErrorText(null)

    runCatching {
        val familyDetails = appGraph.repository.getFamilyDetails(familyId)
        setFamilyDetails(familyDetails)

        val childFromFamily = appGraph.repository
            .getChildDevicesByFamily(familyId)
            .firstOrNull { it.id == childDeviceId }
        setChildInfo(childFromFamily)

        val location = appGraph.repository.getLastKnownLocation(childDeviceId)
        setLocationData(location)
    }.onFailure {
        setErrorText(it.message ?: "Не удалось обновить данные ребёнка")
    }

    setLoading(false)
}

/**
 * Asks the server to disable tracking, then reloads all card data so the screen matches the
 * server. If disableChildTracking throws, the reload is skipped and this function's message is
 * shown. If the reload fails instead, loadChildData reports its own message.
 */
private suspend fun disableTracking(
    appGraph: AppGraph,
    childDeviceId: Long,
    setActionLoading: (Boolean) -> Unit,
    setErrorText: (String?) -> Unit,
    familyId: Long,
    setLoading: (Boolean) -> Unit,
    setFamilyDetails: (FamilyDetailsResponse?) -> Unit,
    setChildInfo: (ChildDeviceResponse?) -> Unit,
    setLocationData: (LastKnownLocationResponse?) -> Unit
) {
    setActionLoading(true)
    setErrorText(null)

    // loadChildData catches its own errors, so this onFailure sees errors from
    // disableChildTracking but not from the reload.
    runCatching {
        appGraph.repository.disableChildTracking(childDeviceId)

        // During the reload isLoading is also true, so the card and its buttons are replaced by
        // the spinner until it ends.
        loadChildData(
            appGraph = appGraph,
            familyId = familyId,
            childDeviceId = childDeviceId,
            setLoading = setLoading,
            setErrorText = setErrorText,
            setFamilyDetails = setFamilyDetails,
            setChildInfo = setChildInfo,
            setLocationData = setLocationData
        )
    }.onFailure {
        setErrorText(it.message ?: "Не удалось отключить трекинг")
    }

    // Cleared after both outcomes so the action buttons are enabled again.
    setActionLoading(false)
}

/**
 * Mirrors disableTracking with enableChildTracking: same order of steps, same reload and the same
 * error handling.
 */
private suspend fun enableTracking(
    appGraph: AppGraph,
    childDeviceId: Long,
    setActionLoading: (Boolean) -> Unit,
    setErrorText: (String?) -> Unit,
    familyId: Long,
    setLoading: (Boolean) -> Unit,
    setFamilyDetails: (FamilyDetailsResponse?) -> Unit,
    setChildInfo: (ChildDeviceResponse?) -> Unit,
    setLocationData: (LastKnownLocationResponse?) -> Unit
) {
    setActionLoading(true)
    setErrorText(null)

    runCatching {
        // A failure here skips the reload, so the card keeps showing the tracking state from
        // before the attempt.
        appGraph.repository.enableChildTracking(childDeviceId)

        loadChildData(
            appGraph = appGraph,
            familyId = familyId,
            childDeviceId = childDeviceId,
            setLoading = setLoading,
            setErrorText = setErrorText,
            setFamilyDetails = setFamilyDetails,
            setChildInfo = setChildInfo,
            setLocationData = setLocationData
        )
    }.onFailure {
        setErrorText(it.message ?: "Не удалось включить трекинг")
    }

    setActionLoading(false)
}
