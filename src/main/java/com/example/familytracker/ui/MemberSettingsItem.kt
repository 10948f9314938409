/*
 * Draws one family member's settings card inside a lazy list and saves the edits made in it. The
 * caller owns all state: the nickname field, role and permission drafts keyed by member id, the
 * loading, error and dialog holders. The card only reads and writes those holders. Role and
 * permission chips show their selection from currentRole and currentPermissions, and a click
 * writes into the draft maps. Save compares each draft with member.value, calls a repository
 * update only for the fields that differ (nickname, then role, then permissions), and then raises
 * loading.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.FamilyMemberResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * response supplies the displayed values and the member id used for draft keys and repository
 * calls. member.value supplies the baseline that drafts are compared against when saving.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LazyItemScope.MemberSettingsItem(
    response: FamilyMemberResponse,
    onOpenMyParentDevices: (Long) -> Unit,
    familyId: Long,
    roleOptions: List<String>,
    editablePermissions: List<String>,
    nicknameDraft: MutableState<String>,
    infoDialog: MutableState<Pair<String, String>?>,
    familyDetails: MutableState<FamilyDetailsResponse?>,
    currentRole: String,
    roleDrafts: SnapshotStateMap<Long, String>,
    currentPermissions: Set<String>,
    permissionDrafts: SnapshotStateMap<Long, Set<String>>,
    actionLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    graph: AppGraph,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    memberId: Long,
    member: MutableState<FamilyMemberResponse?>,
    confirmDeleteMember: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(response.shownName, style = MaterialTheme.typography.titleMedium)
        Text("Аккаунт: ${response.email}", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = nicknameDraft.value,
            onValueChange = { nicknameDraft.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя в этой семье") },
            singleLine = true
        )
        Text("Эта подпись видна только вам. У других участников могут быть свои подписи.", style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Текущая роль: ${roleTitle(response.role)}")
            InfoCircleButton(
                onClick = {
                    infoDialog.value = roleDescription(response.role) to "Ваша роль в выбранной группе"
                }
            )
        }
        // Both flags are nullable, so a null value shows as off, the same as false.
        Text("Передача геолокации: ${if (response.parentLocationSharingEnabled == true) "включена" else "выключена"}")
        Text("Уведомления: ${if (response.receivePushAlerts == true) "включены" else "выключены"}")

        // The button appears only when this card is the viewer's own membership. While
        // familyDetails is null, the comparison is false and the button stays hidden.
        if (familyDetails.value?.myMemberId == response.memberId) {
            Button(
                onClick = {
                    onOpenMyParentDevices(familyId)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Управляется в аккаунте")
            }
        }
        Text("Роль", style = MaterialTheme.typography.titleSmall)

        // A chip's selection follows currentRole, not roleDrafts, so a click shows up only once
        // the caller passes the drafted role back in.
        roleOptions.forEach { role ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = currentRole == role,
                    onClick = {
                        roleDrafts[response.memberId] = role
                    },
                    label = { Text(role) }
                )

                InfoCircleButton(onClick = { infoDialog.value = roleDescription(role) to role })
            }
        }

        Text("Права", style = MaterialTheme.typography.titleSmall)

        // Sorting keeps the chip order alphabetical whatever order editablePermissions arrives in.
        editablePermissions.sortedBy { it }.forEach { permission ->
            val checked = permission in currentPermissions
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = checked,
                    onClick = {
                        permissionDrafts[response.memberId] = if (checked) {
                            // Toggling starts from currentPermissions, not from the existing
                            // draft. With current {A, B}, clicking B stores {A}. With the same
                            // current set, clicking C stores {A, B, C}.
                            currentPermissions - permission
                        } else {
                            currentPermissions + permission
                        }
                    },
                    label = { Text(permission) }
                )

                InfoCircleButton(onClick = { infoDialog.value = permissionDescription(permission) to permission })
            }
        }

        OutlinedButton(
            onClick = {
            scope.launch {
                // Raising actionLoading first disables both this button and the remove button, so
                // a second save cannot start while this one runs.
                actionLoading.value = true
                error.value = null
                try {
                    // A null nickname counts as empty, so an untouched blank field sends no
                    // update.
                    val originalNickname = member.value?.nickname ?: ""

                    if (nicknameDraft.value != originalNickname) {
                        graph.repository.updateMemberNickname(
                            familyId = familyId,
                            memberId = response.memberId,
                            nickname = nicknameDraft.value
                        )
                    }

                    // With no loaded member the baseline is "VIEWER", so drafting VIEWER in that
                    // case sends nothing.
                    val originalRole = member.value?.role ?: "VIEWER"
                    val newRole = roleDrafts[response.memberId] ?: originalRole
                    if (newRole != originalRole) {
                        // The updates run one after another in this coroutine. If one throws, the
                        // later ones are skipped, while the earlier ones stay applied.
                        graph.repository.updateMemberRole(
                            familyId = familyId,
                            memberId = response.memberId,
                            role = newRole
                        )
                    }

                    val originalPermissions = member.value?.permissions.orEmpty().toSet()
                    // With no draft for this member, the loaded permissions stand and nothing is sent.
                    val newPermissions = permissionDrafts[response.memberId] ?: originalPermissions
                    if (newPermissions != originalPermissions) {
                        graph.repository.updateMemberPermissions(
                            familyId = familyId,
                            memberId = response.memberId,
                            permissions = newPermissions
                        )
                    }

                    // Reached only when every needed update returned without throwing. On an
                    // exception, loading keeps its previous value.
                    loading.value = true
                } catch (e: Exception) {
                    // An exception without a message leaves error at null, so no text is shown for
                    // it.
                    error.value = e.message
                } finally {
                    // Runs on success and on failure alike, so the buttons are always enabled
                    // again.
                    actionLoading.value = false
                }
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = actionLoading.value.not()) {
            Text(if (actionLoading.value) "Сохранение..." else "Сохранить")
        }

        val myDetails = familyDetails.value
        // Removal is allowed for the OWNER role or for anyone holding REMOVE_MEMBERS. With null
        // details, myRole and myPermissions are null, so canRemove is false.
        val canRemove = myDetails?.myRole == "OWNER" || "REMOVE_MEMBERS" in myDetails?.myPermissions.orEmpty()
        val isMe = myDetails != null && myDetails.myMemberId == response.memberId
        // The remove button is never offered for your own membership or for an owner, even to
        // someone who holds the right.
        if (canRemove && !isMe && response.role != "OWNER") {
            // The click only sets the confirmation flag; this card removes nothing itself.
            OutlinedButton(
                onClick = { confirmDeleteMember.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionLoading.value.not()
            ) {
                Text("Удалить участника")
            }
        }
        HorizontalDivider()
    }
}
