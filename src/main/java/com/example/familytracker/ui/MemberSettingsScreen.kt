/*
 * Shows and edits one family member's settings: it loads the family details and the member from
 * graph.repository, keeps local drafts of the nickname, role and permissions, and writes changes
 * back through repository calls. Every action follows the same path: set actionLoading, run the
 * suspend call in the composition's coroutine scope, then either call load() again or put the
 * failure message into error. The when block checks loading and error before the member, so any
 * reload swaps the card for a loading line, and any failed action replaces the card with the error
 * text and a retry button. Owners get a read-only role and permission view, with no geofence
 * revoke and no delete; deletion goes through a confirmation dialog and ends with onDeleted.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.FamilyMemberResponse
import kotlinx.coroutines.launch

/**
 * familyId and memberId pick which member is loaded; onOpenMyParentDevices receives the loaded
 * member's id, and onDeleted fires only after a successful delete call.
 */
@Composable
fun MemberSettingsScreen(
    familyId: Long,
    memberId: Long,
    onOpenMyParentDevices: (Long) -> Unit,
    onDeleted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalAppGraph.current
    // Coroutines launched from button clicks run in this scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts as true so the first frame shows the loading line rather than an empty list before
    // load() runs.
    val loading = remember { mutableStateOf(true) }
    // One shared flag for every write action, so while the nickname save, role save, revoke or
    // delete runs, the other action buttons that read it are disabled.
    val actionLoading = remember { mutableStateOf(false) }
    // A non-null value takes priority over the member card in the when block, so both load
    // failures and action failures end up on the retry view.
    val error = remember { mutableStateOf<String?>(null) }
    // Held only so the geofence revoke can read the family's geofences; nothing else on this
    // screen displays it.
    val familyDetails = remember { mutableStateOf<FamilyDetailsResponse?>(null) }
    val member = remember { mutableStateOf<FamilyMemberResponse?>(null) }
    // Title and body of an informational dialog; null means no dialog is shown.
    val infoDialog = remember { mutableStateOf<Pair<String, String>?>(null) }
    val confirmDeleteMember = remember { mutableStateOf(false) }
    val nicknameDraft = remember { mutableStateOf("") }
    // These are the radio choices for a non-owner's role, OWNER included; they are never offered
    // for an owner, whose role section is read-only.
    val roleOptions = listOf("OWNER", "PARENT_FULL", "PARENT_LIMITED", "VIEWER")
    // The permission codes drawn as chips, in this order. For an owner this whole set is what the
    // save button sends, whatever permissions the server returned.
    val editablePermissions = listOf(
        "VIEW_CHILD_LOCATION",
        "VIEW_CHILD_HISTORY",
        "VIEW_GEOFENCES",
        "MANAGE_GEOFENCES",
        "RECEIVE_ALERTS",
        "VIEW_PARENT_LOCATIONS",
        "SHARE_OWN_LOCATION",
        "MANAGE_MEMBER_PERMISSIONS",
        "INVITE_MEMBERS",
        "REMOVE_MEMBERS",
        "PAIR_CHILD_DEVICE",
        "REMOVE_CHILD_DEVICE",
        "DISABLE_CHILD_TRACKING",
        "ENABLE_CHILD_TRACKING",
        "VIEW_AUDIT_LOG",
        "EXPORT_DATA",
    )
    // Keyed by memberId and remembered without keys, so entries outlive a change of memberId;
    // load() overwrites the entry for the member it loads.
    val permissionDrafts = remember { mutableStateMapOf<Long, Set<String>>() }
    // Holds the role chosen by the radio buttons until it is saved; it is not sent on its own,
    // only together with the permissions.
    val roleDrafts = remember { mutableStateMapOf<Long, String>() }

    // Reloads the family and the selected member, resetting the local role and permission drafts.
    suspend fun load() {
        // Any throwable, including the not-found exception below, is turned into an error message,
        // and the finally block always clears loading.
        try {
            loading.value = true
            // Cleared before the request so the retry button and every reload after a successful
            // action leave the error view.
            error.value = null
            familyDetails.value = graph.repository.getFamilyDetails(familyId)
            // The member is found by listing all members and matching memberId; if no member
            // matches, the thrown exception's message becomes the error text.
            val selected = graph.repository.listMembers(familyId).firstOrNull { it.memberId == memberId }
                ?: throw IllegalArgumentException("Участник не найден")
            member.value = selected
            // A null nickname becomes an empty draft, so saving without edits sends an empty
            // string.
            nicknameDraft.value = selected.nickname ?: ""
            // Replacing the draft with the server's set drops any unsaved chip toggles on every
            // reload.
            permissionDrafts[selected.memberId] = selected.permissions.toMutableSet()
            roleDrafts[selected.memberId] = selected.role
        } catch (e: Throwable) {
            error.value = e.message ?: "Не удалось загрузить участника"
        } finally {
            loading.value = false
        }
    }

    // Runs load() on entry and again whenever familyId or memberId changes; a change cancels the
    // previous run.
    LaunchedEffect(familyId, memberId) {
        load()
    }

    if (infoDialog.value != null) {
        // Reads the pair once for the title and body; it was just checked for null in the same
        // composition.
        val info = infoDialog.value!!
        AlertDialog(
            onDismissRequest = { infoDialog.value = null },
            confirmButton = {
                TextButton(onClick = { infoDialog.value = null }) { Text("Понятно") }
            },
            title = { Text(info.first) },
            text = { Text(info.second) },
        )
    }

    // The delete confirmation is drawn on top of the list whenever the flag is set.
    if (confirmDeleteMember.value) {
        AlertDialog(
            onDismissRequest = { confirmDeleteMember.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val membership = member.value ?: return@TextButton
                        scope.launch {
                            // While this is true the confirm button is disabled, which stops a
                            // second delete request from a double tap.
                            actionLoading.value = true
                            // The member id comes from member.value as it was when the button was
                            // tapped, not from the draft maps.
                            runCatching { graph.repository.deleteFamilyMember(familyId, membership.memberId) }
                                .onSuccess {
                                    actionLoading.value = false
                                    confirmDeleteMember.value = false
                                    // The dialog is closed before onDeleted so it does not stay
                                    // open while the caller navigates away.
                                    onDeleted()
                                }
                                .onFailure {
                                    actionLoading.value = false
                                    // On failure the dialog also closes and the error view
                                    // replaces the card, so the user goes back through the retry
                                    // button.
                                    confirmDeleteMember.value = false
                                    error.value = it.message ?: "Не удалось удалить участника"
                                }
                        }
                    },
                    enabled = !actionLoading.value,
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteMember.value = false }) { Text("Отмена") }
            },
            title = { Text("Удалить участника") },
            text = { Text("Удалить участника вместе с его ролью, ограничениями и связанными данными?") },
        )
    }

    // The header card is always shown; only the content below it changes with loading, error and
    // member state.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Static heading and explanation, independent of load state.
        item {
            Card(shape = RoundedCornerShape(24.dp)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Настройки участника", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Здесь меняется роль, ограничения или состав участника вне основного режима контроля.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        when {
            // Order matters: loading wins over error, and error wins over a member already loaded,
            // so a member card is drawn only with no load running and no error.
            loading.value -> item { Text("Загрузка...") }
            error.value != null -> {
                item { Text("Ошибка: ${error.value}", color = MaterialTheme.colorScheme.error) }
                // Retry calls load() directly; it resets the error and fetches the family and
                // member again.
                item { Button(onClick = { scope.launch { load() } }) { Text("Повторить") } }
            }

            member.value != null -> {
                // Read once so every lambda below captures the same member snapshot from this
                // composition.
                val loadedMember = member.value!!
                // Falls back to the server's permissions when no draft exists yet. Example: draft
                // absent and server has {A, B}, so chips show A and B selected.
                val currentPermissions = permissionDrafts[loadedMember.memberId] ?: loadedMember.permissions.toMutableSet()
                // The radio selection comes from the draft role if one is set, otherwise from the
                // role the server returned.
                val currentRole = roleDrafts[loadedMember.memberId] ?: loadedMember.role
                item {
                    Card(shape = RoundedCornerShape(24.dp)) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // This note depends on the saved role, not the draft, so it does not
                            // change until the new role is saved and reloaded.
                            if (loadedMember.role == "PARENT_LIMITED") {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.secondaryContainer,
                                ) {
                                    Text(
                                        "Ограниченный родитель может получать только уведомления или часть разрешённых мест, но не имеет доступа к основной геолокации ребёнка без явного назначения.",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(12.dp),
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    )
                                }
                            }
                            // Owner notes are keyed on isOwner, the role string equal to OWNER, as
                            // returned by the server.
                            if (loadedMember.isOwner) {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                ) {
                                    Text(
                                        text = "Владелец семьи всегда остаётся OWNER, а все разрешения для него принудительно включены. Сервер не даст отключить их даже при повторном сохранении.",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(12.dp),
                                    )
                                }
                            }
                            // Read-only lines show saved server values; the nickname line below
                            // the editor changes only after a save and reload.
                            KeyValueLine("Участник", loadedMember.shownName)
                            KeyValueLine("Роль", loadedMember.role)
                            KeyValueLine("Ник", loadedMember.nickname ?: "не указан")
                            // Edits stay local in nicknameDraft until the save button below is
                            // pressed.
                            OutlinedTextField(
                                value = nicknameDraft.value,
                                onValueChange = { nicknameDraft.value = it },
                                label = { Text("Ник в семье") },
                                supportingText = { Text("Пустое значение удалит никнейм.") },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        actionLoading.value = true
                                        // The draft is sent as-is, so an empty field sends an
                                        // empty string.
                                        runCatching { graph.repository.updateMemberNickname(familyId, loadedMember.memberId, nicknameDraft.value) }
                                            .onSuccess {
                                                actionLoading.value = false
                                                // On success the screen reloads, which resets the
                                                // nickname draft to whatever the server now stores.
                                                load()
                                            }
                                            .onFailure {
                                                actionLoading.value = false
                                                // A failure puts the message into error, which hides
                                                // this card until the user retries.
                                                error.value = it.message ?: "Не удалось сохранить никнейм"
                                            }
                                    }
                                },
                                enabled = !actionLoading.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(if (actionLoading.value) "Сохранение..." else "Сохранить никнейм")
                            }
                            KeyValueLine("Телефон", loadedMember.phone ?: "не указан")
                            KeyValueLine("Email", loadedMember.email ?: "не указан")
                            KeyValueLine("Подтверждён", if (loadedMember.verified) "да" else "нет")
                            // The devices shortcut appears only for the two parent roles, and only
                            // by saved role.
                            if (loadedMember.role == "PARENT_FULL" || loadedMember.role == "PARENT_LIMITED") {
                                OutlinedButton(
                                    onClick = { onOpenMyParentDevices(loadedMember.memberId) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    // Tapping hands navigation to the caller together with this
                                    // member's id.
                                    Text("Открыть мои устройства и выбрать устройство для геолокации")
                                }
                            }

                            Text("Роль", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                            // Owners see an explanation instead of radio buttons, so their role
                            // draft never changes.
                            if (loadedMember.isOwner) {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                ) {
                                    Text(
                                        text = "Роль OWNER нельзя изменить и нельзя отозвать у владельца. Он всегда имеет полный доступ ко всем разделам, включая будущие и выделенные задачи.",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(12.dp),
                                    )
                                }
                            } else {
                                // Each option becomes one radio row; tapping only records the
                                // draft and sends nothing until the save button.
                                roleOptions.forEach { role ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        RadioButton(
                                            selected = currentRole == role,
                                            onClick = { roleDrafts[loadedMember.memberId] = role },
                                        )
                                        // The visible label comes from roleTitle(role); the stored
                                        // and sent value stays the raw code.
                                        Text(roleTitle(role))
                                    }
                                }
                            }

                            Text("Разрешения", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                            if (loadedMember.isOwner) {
                                // Every chip is shown selected and disabled for an owner,
                                // regardless of loadedMember.permissions.
                                editablePermissions.forEach { code ->
                                    FilterChip(
                                        selected = true,
                                        onClick = {},
                                        enabled = false,
                                        label = { Text(permissionTitle(code)) },
                                    )
                                }
                                // Opens the shared info dialog with a fixed title and message.
                                OutlinedButton(
                                    onClick = {
                                        infoDialog.value = "Разрешения владельца" to "Владелец всегда имеет полный набор разрешений."
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Подробнее")
                                }
                            } else {
                                // Each chip's selected state is membership in the draft set.
                                editablePermissions.forEach { code ->
                                    FilterChip(
                                        selected = currentPermissions.contains(code),
                                        onClick = {
                                            val next = currentPermissions.toMutableSet()
                                            if (next.contains(code)) next.remove(code) else next.add(code)
                                            permissionDrafts[loadedMember.memberId] = next
                                        },
                                        label = { Text(permissionTitle(code)) },
                                    )
                                }
                            }
                            // Sends the role first and then the permissions, inside one
                            // runCatching: if the role call fails the permissions are not sent,
                            // and if the permission call fails the role change is already applied.
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        actionLoading.value = true
                                        runCatching {
                                            // For an owner the role sent is always OWNER, whatever
                                            // is in roleDrafts.
                                            graph.repository.updateMemberRole(
                                                familyId = familyId,
                                                memberId = loadedMember.memberId,
                                                role = if (loadedMember.isOwner) "OWNER" else currentRole,
                                            )
                                            // For an owner every code in editablePermissions is
                                            // sent; for others it is the draft set, or the server
                                            // set if no draft exists.
                                            graph.repository.updateMemberPermissions(
                                                familyId = familyId,
                                                memberId = loadedMember.memberId,
                                                permissions = if (loadedMember.isOwner) editablePermissions.toSet() else currentPermissions,
                                            )
                                        }.onSuccess {
                                            actionLoading.value = false
                                            // The reload replaces both drafts with the saved
                                            // server values.
                                            load()
                                        }.onFailure {
                                            actionLoading.value = false
                                            // The message refers to the role, but it also covers a
                                            // failure of the permission call.
                                            error.value = it.message ?: "Не удалось сохранить роль"
                                        }
                                    }
                                },
                                enabled = !actionLoading.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(if (actionLoading.value) "Сохранение..." else "Сохранить роль и разрешения")
                            }
                            if (loadedMember.isOwner) {
                                Surface(
                                    shape = RoundedCornerShape(16.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant,
                                ) {
                                    Text(
                                        text = "Владельца нельзя отозвать или удалить из семьи. Важные действия вроде передачи владения или полной очистки семьи доступны только владельцу.",
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.padding(12.dp),
                                    )
                                }
                            }
                            // The revoke action is offered only to non-owners; the block below is
                            // not guarded by actionLoading, unlike the other buttons.
                            if (!loadedMember.isOwner) {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            actionLoading.value = true
                                            runCatching {
                                                // Only geofences listed in loadedMember.allowedGeofenceIds
                                                // are touched. Each one is rewritten with this
                                                // member removed from allowedMemberIds. The updates
                                                // run one after another. If one fails, the earlier
                                                // ones stay applied and the error is shown. If
                                                // familyDetails or its geofences are null, nothing
                                                // is sent and the screen still reloads.
                                                familyDetails.value?.geofences
                                                    ?.filter { loadedMember.allowedGeofenceIds.contains(it.id) }
                                                    ?.map { zone ->
                                                        graph.repository.updateGeofence(
                                                            geofenceId = zone.id,
                                                            request = zone.toUpdateRequest(allowedMemberIds = zone.allowedMemberIds.filterNot { it == loadedMember.memberId }),
                                                        )
                                                    }
                                            }.onSuccess {
                                                // On success the screen reloads, which refreshes
                                                // familyDetails and the member's allowed geofence
                                                // ids.
                                                actionLoading.value = false
                                                load()
                                            }.onFailure {
                                                actionLoading.value = false
                                                // A partial revoke reaches this branch as well,
                                                // leaving the geofences updated before the failure.
                                                error.value = it.message ?: "Не удалось отозвать участника из мест"
                                            }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Отозвать участника из всех доступных мест")
                                }
                            }
                            // While any action runs, non-owners see a progress line in place of
                            // the delete button, so delete cannot be started during another write.
                            if (!loadedMember.isOwner && actionLoading.value) Text("Выполняется действие...")
                            // The delete button only opens the confirmation dialog; the request
                            // itself is sent from the dialog's confirm button.
                            if (!loadedMember.isOwner && !actionLoading.value) {
                                TextButton(
                                    onClick = { confirmDeleteMember.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Удалить участника") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The family's owner: cannot be demoted, restricted or removed (the UI hides those actions). */
private val FamilyMemberResponse.isOwner: Boolean get() = role == "OWNER"

/**
 * Draws one label and value pair in a single row: the key is muted and followed by a colon, and
 * the value is emphasized with medium weight.
 */
@Composable
private fun KeyValueLine(key: String, value: String) {
    // The row fills the width with 8 dp between key and value; a long value wraps in its own Text
    // and does not push the key away.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$key:", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}
