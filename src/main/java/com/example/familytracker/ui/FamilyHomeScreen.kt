/*
 * Shows one family's home screen: it loads the family's details and child devices, then renders a
 * loading, error, not-found or content state. All screen state lives in remembered MutableState
 * holders; loadFamily, the rename handler, the permission callbacks and child composables all
 * write to these same objects. The first load runs in a LaunchedEffect, and the Retry button calls
 * loadFamily again. Location tracking starts only after the foreground permission result comes
 * back while a start request is pending. A tick counter forces the remembered permission and
 * tracking checks to be recomputed.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.location.AndroidLocationPermissionHelper
import com.example.familytracker.tracking.ParentTrackingStore
import kotlinx.coroutines.launch

/**
 * Navigation happens only through the callbacks, which all receive a family id except onLogout;
 * the screen itself only loads data, renames the family and handles permissions.
 */
@Composable
fun FamilyHomeScreen(
    familyId: Long,
    onOpenMap: (Long) -> Unit,
    onOpenRoles: (Long) -> Unit,
    onOpenInvites: (Long) -> Unit,
    onOpenChild: (Long) -> Unit,
    onAddChild: (Long) -> Unit,
    onOpenMyParentDevices: (Long) -> Unit,
    onLeaveFamily: (Long) -> Unit,
    onDeleteFamily: (Long) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts true, so the first frame shows the spinner before the LaunchedEffect has run.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // One message slot, shared by loading, renaming and any child composable that receives
    // errorState.
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on familyId, so another family starts from nothing and never shows the previous one.
    val family = remember(familyId) { mutableStateOf<FamilyDetailsResponse?>(null) }
    val familyNameDraft = remember(familyId) { mutableStateOf("") }
    // Not keyed on familyId, unlike the draft; it is only true while a rename request is running.
    val familyNameSaving = remember { mutableStateOf(false) }
    val children = remember(familyId) { mutableStateOf<List<ChildDeviceResponse>>(emptyList()) }
    // Bumped after every permission result so the remembered permission checks are recomputed.
    val permissionRefreshTick = remember { mutableIntStateOf(0) }
    // Set by FamilyHomeItemContent through pendingStartTrackingState, and read and cleared in the
    // foreground permission callback.
    val pendingStartTracking = remember { mutableStateOf(false) }

    // Restarts, and cancels the running load, whenever familyId changes; isRefresh is false
    // because this is an initial load.
    LaunchedEffect(familyId) {
        loadFamily(
            graph = graph,
            familyId = familyId,
            family = family,
            loading = loading,
            refreshing = refreshing,
            error = error,
            familyNameDraft = familyNameDraft,
            children = children,
            isRefresh = false,
        )
    }

    // The callback runs on every result, granted or denied, so the tick is always bumped first.
    val foregroundPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        permissionRefreshTick.intValue += 1
        // Tracking starts only if the user asked for it and the permission is now held; a denial,
        // or a result that came without a pending request, starts nothing.
        if (
            pendingStartTracking.value &&
            AndroidLocationPermissionHelper.hasForegroundLocationPermission(context)
        ) {
            // The callback is not suspending, so the work runs in the composition scope, which is
            // cancelled when the screen leaves composition.
            scope.launch {
                enableForegroundTracking(
                    graph = graph,
                    familyId = familyId,
                    context = context,
                    family = family,
                    loading = loading,
                    refreshing = refreshing,
                    error = error,
                    familyNameDraft = familyNameDraft,
                    children = children,
                )
                // The store changed after the tick above, so the tracking state is re-read.
                permissionRefreshTick.intValue += 1
            }
        }
        // Cleared on every result, so a later unrelated permission result cannot start tracking.
        pendingStartTracking.value = false
    }

    // Background permission changes nothing directly; it only triggers a re-read of the checks.
    val backgroundPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        permissionRefreshTick.intValue += 1
    }

    // These are re-read only when the tick changes, so a permission changed in system settings
    // shows up only after the next permission result.
    val hasForegroundPermission = remember(permissionRefreshTick.intValue) {
        AndroidLocationPermissionHelper.hasForegroundLocationPermission(context)
    }
    val hasBackgroundPermission = remember(permissionRefreshTick.intValue) {
        AndroidLocationPermissionHelper.hasBackgroundLocationPermission(context)
    }

    // True only when tracking is on for this very family; for example, tracking enabled for family
    // 7 while viewing family 9 yields false.
    val trackingEnabled = remember(permissionRefreshTick.intValue, familyId) {
        ParentTrackingStore.isEnabled(context) &&
            ParentTrackingStore.familyId(context) == familyId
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
                text = "Семья",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        when {
            // Branch order matters. loadFamily sets loading only when no family is held, so a
            // refresh over existing data keeps the content and uses refreshing instead.
            loading.value -> {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            // The full-screen error is shown only when nothing has loaded; once data exists,
            // errors appear as a notice above the content.
            error.value != null && family.value == null -> {
                item { FamilyErrorBanner(error) }
                item {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // family is still null here, so loadFamily sets loading and the
                                // spinner replaces the banner until the load finishes.
                                loadFamily(
                                    graph = graph,
                                    familyId = familyId,
                                    family = family,
                                    loading = loading,
                                    refreshing = refreshing,
                                    error = error,
                                    familyNameDraft = familyNameDraft,
                                    children = children,
                                    isRefresh = false,
                                )
                            }
                        },
                    ) {
                        Text("Повторить")
                    }
                }
            }

            // Reached when the load finished without an error but still holds no family.
            family.value == null -> {
                item {
                    AppEmptyState(
                        title = "Семья не найдена",
                        description = "Вернитесь на главную и выберите семью ещё раз.",
                    )
                }
            }

            else -> {
                // Non-null here because the previous branch caught null.
                val data = family.value!!

                if (error.value != null) {
                    item { FamilyErrorNotice(error) }
                }

                item {
                    FamilyDetailsHeader(
                        data = data,
                        familyNameDraft = familyNameDraft,
                        saving = familyNameSaving.value,
                        onSave = {
                            if (familyNameDraft.value.isBlank()) {
                                // A name such as "   " is rejected locally without calling the
                                // repository, and the draft is left as typed.
                                error.value = "Название семьи не может быть пустым"
                                return@FamilyDetailsHeader
                            }
                            scope.launch {
                                familyNameSaving.value = true
                                error.value = null
                                // Any failure collapses to null and shows a generic message; the
                                // exception text is dropped, unlike in loadFamily.
                                val updated = runCatching {
                                    graph.repository.updateFamilyName(
                                        familyId = familyId,
                                        name = familyNameDraft.value.trim(),
                                    )
                                }.getOrNull()
                                familyNameSaving.value = false
                                if (updated != null) {
                                    // The stored name is trimmed again and the draft is reset to
                                    // it. For example, a draft of "  Home " is sent as "Home" and
                                    // shown as "Home".
                                    family.value = updated.copy(name = updated.name.trim())
                                    familyNameDraft.value = family.value?.name.orEmpty()
                                } else {
                                    error.value = "Не удалось переименовать семью"
                                }
                            }
                        },
                    )
                }

                item { FamilyRefreshIndicator(refreshing) }

                item { FamilyRolesCard(onOpenRoles, familyId) }
                item { FamilyInvitesCard(onOpenInvites, familyId) }

                item {
                    // The MutableState objects themselves are passed, so this item can write the
                    // tick, the pending flag and the loaded state directly.
                    FamilyHomeItemContent(
                        trackingEnabled = trackingEnabled,
                        hasForegroundPermission = hasForegroundPermission,
                        hasBackgroundPermission = hasBackgroundPermission,
                        foregroundPermissionLauncher = foregroundPermissionLauncher,
                        pendingStartTrackingState = pendingStartTracking,
                        scope = scope,
                        graph = graph,
                        familyId = familyId,
                        context = context,
                        permissionRefreshTickState = permissionRefreshTick,
                        familyState = family,
                        loadingState = loading,
                        refreshingState = refreshing,
                        errorState = error,
                        familyNameDraftState = familyNameDraft,
                        childrenState = children,
                        backgroundPermissionLauncher = backgroundPermissionLauncher,
                    )
                }

                item { FamilyQuickActions(onOpenMap, familyId) }
                // Reads the current list, which only loadFamily replaces.
                item { FamilyChildrenSection(children.value, onOpenChild, onAddChild, context, familyId) }
                item { FamilyParentDevicesItem(onOpenMyParentDevices, familyId) }
                item { FamilyDangerZone() }
                item { FamilyActionsItem(onLeaveFamily, familyId, onDeleteFamily, onLogout) }
            }
        }
    }
}

/**
 * Requests the details first and the children second. If the children request throws, the new
 * family is already stored, the old children list stays, and error is set.
 */
internal suspend fun loadFamily(
    graph: AppGraph,
    familyId: Long,
    family: MutableState<FamilyDetailsResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    familyNameDraft: MutableState<String>,
    children: MutableState<List<ChildDeviceResponse>>,
    isRefresh: Boolean,
) {
    try {
        // Example: on the first load (family null) loading becomes true. A refresh with data sets
        // refreshing. A non-refresh call with data sets neither flag.
        if (family.value == null) loading.value = true else if (isRefresh) refreshing.value = true
        error.value = null
        family.value = graph.repository.getFamilyDetails(familyId)
        // Overwrites the draft with the server name on every load, discarding any unsaved edit.
        familyNameDraft.value = family.value?.name ?: ""
        children.value = graph.repository.getChildDevicesByFamily(familyId)
    } catch (t: Throwable) {
        // Falls back to the fixed text when the exception carries no message.
        error.value = t.message ?: "Не удалось загрузить семью"
    } finally {
        // Both flags are reset on success and on failure, so neither the spinner nor the refresh
        // indicator is left on.
        loading.value = false
        refreshing.value = false
    }
}
