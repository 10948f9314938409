/*
 * Shows a family's members and child devices with their roles, lets each row be opened, and gives
 * each row a "show on map" switch whose starting value is read from MapVisibilityStore.
 * RoleAdminScreen keeps the loaded data in remembered Compose state and fills it through
 * loadRoleAdminData. That loader takes one setter lambda per state value, so the same code serves
 * the first load, the retry button and the refresh button. loadRoleAdminScreen wraps it for
 * callers that hold MutableState objects instead. RoleEntityRow draws both kinds of row, keeps no
 * state of its own and reports taps and switch changes back through callbacks.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.FamilyMemberResponse
import com.example.familytracker.data.MapVisibilityStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Screen for one family; the invite and add-child callbacks receive familyId, and nothing is shown
 * but the title and loading text until the LaunchedEffect below finishes its load.
 */
@Composable
fun RoleAdminScreen(
    familyId: Long,
    onOpenMember: (Long) -> Unit,
    onOpenChild: (Long) -> Unit,
    onOpenInvites: (Long) -> Unit,
    onAddChild: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    // Used only to read map visibility from MapVisibilityStore and to build the visibility-switch
    // handlers.
    val context = LocalContext.current

    // Starts true so the first frame shows the loading text rather than an empty "no members"
    // placeholder before the first load begins.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Stays null until the first successful details call; a later failure does not clear it.
    var familyDetails by remember { mutableStateOf<FamilyDetailsResponse?>(null) }
    var members by remember { mutableStateOf<List<FamilyMemberResponse>>(emptyList()) }
    var children by remember { mutableStateOf<List<ChildDeviceResponse>>(emptyList()) }

    // Title and message of the role info dialog; null means no dialog is shown.
    var infoDialog by remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keyed on familyId: a new id cancels the running load and starts another, and the cancelled
    // load leaves the loading flag to its replacement.
    LaunchedEffect(familyId) {
        loadRoleAdminData(graph, familyId, { loading = it }, { error = it }, { familyDetails = it }, { members = it }, { children = it })
    }

    if (infoDialog != null) {
        val (title, message) = infoDialog!!
        AlertDialog(
            onDismissRequest = { infoDialog = null },
            confirmButton = { TextButton(onClick = { infoDialog = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(message) }
        )
    }

    val myPermissions = familyDetails?.myPermissions ?: emptyList()
    // Owners get both actions even without the permission strings, and before details load both
    // flags are false because the role comparison against null fails; for example, myRole "ADMIN"
    // with only "INVITE_MEMBERS" shows just the invites button.
    val canInvite = myPermissions.contains("INVITE_MEMBERS") || familyDetails?.myRole == "OWNER"
    val canPairDevice = myPermissions.contains("PAIR_CHILD_DEVICE") || familyDetails?.myRole == "OWNER"

    LazyColumn(
        modifier = modifier.fillMaxSize().statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(text = "Участники и роли", style = MaterialTheme.typography.titleLarge) }

        // Requiring no load in progress and no error keeps an earlier familyDetails from enabling
        // actions while a retry or refresh runs.
        if (familyDetails != null && !loading && error == null && (canInvite || canPairDevice)) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each shown button has weight 1, so a single button fills the row and two
                    // split it evenly.
                    if (canInvite) {
                        OutlinedButton(onClick = { onOpenInvites(familyId) }, modifier = Modifier.weight(1f)) { Text("Инвайты") }
                    }
                    if (canPairDevice) {
                        OutlinedButton(onClick = { onAddChild(familyId) }, modifier = Modifier.weight(1f)) { Text("Добавить ребёнка") }
                    }
                }
            }
            item { HorizontalDivider() }
        }

        when {
            // loading is tested first, and the loader clears error as it starts, so a retry
            // replaces the error text with the loading text.
            loading -> item { Text("Загрузка…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            error != null -> {
                item { Text("Ошибка: $error", color = MaterialTheme.colorScheme.error) }
                // Runs in the composition's scope, not the LaunchedEffect, so it is cancelled when
                // the screen leaves composition but not when familyId changes.
                item { FilledTonalButton(onClick = { scope.launch { loadRoleAdminData(graph, familyId, { loading = it }, { error = it }, { familyDetails = it }, { members = it }, { children = it }) } }, modifier = Modifier.fillMaxWidth()) { Text("Повторить") } }
            }
            else -> {
                item { Text(text = "Участники", style = MaterialTheme.typography.titleMedium) }

                if (members.isEmpty()) item { Text("Пока нет участников", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                else items(members, key = RoleAdminScreenMemberKey) { member ->
                    val subtitle = "Роль: ${roleTitle(member.role)}"
                    // Keyed by member id: FamilyMapScreen reads the parent flag under the familyMemberId.
                    val visibleOnMap = remember(member.memberId) { mutableStateOf<Boolean?>(MapVisibilityStore.isParentVisible(context, familyId, member.memberId)) }
                    // Only false turns the switch off, so a null visibility value counts as shown;
                    // the value is remembered per memberId and is read from the store again only
                    // when the row's id changes.
                    RoleEntityRow(
                        title = member.shownName,
                        subtitle = subtitle, status = if (member.role == "OWNER") "владелец" else "участник",
                        onOpen = RoleAdminScreenMemberClick(onOpenMember, member),
                        onInfo = { infoDialog = roleTitle(member.role) to roleDescription(member.role) },
                        visibleOnMap = visibleOnMap.value != false,
                        onVisibleChange = RoleAdminScreenMemberVisibleSwitch(context, familyId, member, visibleOnMap)
                    )
                }

                item { Text(text = "Дети и устройства", style = MaterialTheme.typography.titleMedium) }

                // Child rows mirror member rows but pass no onInfo, so they get no info button;
                // visibility is read with isChildVisible under device.id.
                if (children.isEmpty()) item { Text("Пока нет оплаченных устройств (детей).", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                else items(children, key = RoleAdminScreenChildKey) { device ->
                    val visibleOnMap = remember(device.id) { mutableStateOf<Boolean?>(MapVisibilityStore.isChildVisible(context, familyId, device.id)) }
                    RoleEntityRow(
                        title = device.childName, subtitle = "Устройство #${device.id}",
                        status = if (device.active) "активно" else "неактивно",
                        onOpen = RoleAdminScreenChildClick(onOpenChild, device),
                        visibleOnMap = visibleOnMap.value != false,
                        onVisibleChange = RoleAdminScreenChildVisibleSwitch(context, familyId, device, visibleOnMap)
                    )
                }

                // Reuses the same loader; while it runs, the whole content branch, including this
                // button, is replaced by the loading text.
                item { OutlinedButton(onClick = { scope.launch { loadRoleAdminData(graph, familyId, { loading = it }, { error = it }, { familyDetails = it }, { members = it }, { children = it }) } }, modifier = Modifier.fillMaxWidth()) { Text("Обновить") } }
            }
        }
    }
}

/**
 * One member or child row: name, subtitle and status open the entity; the switch is its "show on map" flag.
 */
@Composable
private fun RoleEntityRow(
    title: String,
    subtitle: String,
    status: String,
    onOpen: () -> Unit,
    visibleOnMap: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    onInfo: (() -> Unit)? = null
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) gives the text button all the width left over after the optional info
            // button.
            TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            if (onInfo != null) InfoCircleButton(onClick = onInfo)
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Показывать на карте")
            // Shows only the value passed in; it moves only when the callback leads the caller to
            // recompose with a new value.
            Switch(checked = visibleOnMap, onCheckedChange = onVisibleChange)
        }
        HorizontalDivider()
    }
}

/** Reloads into the screen's state holders; used by the refresh row RoleAdminRefreshItem. */
internal suspend fun loadRoleAdminScreen(
    graph: AppGraph,
    familyId: Long,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    familyDetails: MutableState<FamilyDetailsResponse?>,
    members: MutableState<List<FamilyMemberResponse>>,
    children: MutableState<List<ChildDeviceResponse>>
) = loadRoleAdminData(graph, familyId, { loading.value = it }, { error.value = it }, { familyDetails.value = it }, { members.value = it }, { children.value = it })

/**
 * Turns loading on, clears the error, then stores details, members and children one by one as each
 * call returns. The calls run in sequence, so a failure in listMembers keeps the new details but
 * leaves the earlier members and children, and sends the message to setError. Any failure other
 * than cancellation becomes error text, with a fallback when the exception has no message.
 */
private suspend fun loadRoleAdminData(
    graph: AppGraph,
    familyId: Long,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setDetails: (FamilyDetailsResponse?) -> Unit,
    setMembers: (List<FamilyMemberResponse>) -> Unit,
    setChildren: (List<ChildDeviceResponse>) -> Unit
) {
    try {
        setLoading(true)
        setError(null)
        val repo = graph.repository
        setDetails(repo.getFamilyDetails(familyId))
        setMembers(repo.listMembers(familyId))
        setChildren(repo.getChildDevicesByFamily(familyId))
    } catch (t: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of appearing as an error
        // message.
        throw t
    } catch (t: Throwable) { setError(t.message ?: "Не удалось загрузить участников") } finally {
        // A cancelled load leaves the flag to the load that replaced it.
        if (currentCoroutineContext().isActive) setLoading(false)
    }
}
