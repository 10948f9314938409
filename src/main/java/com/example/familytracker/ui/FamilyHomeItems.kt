package com.example.familytracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse

/** Shown in place of the family when it could not be loaded at all. */
@Composable
internal fun FamilyErrorBanner(error: MutableState<String?>) = ErrorCard(error.value ?: "Не удалось загрузить семью")

/** Shown above loaded data; the user may hide it. */
@Composable
internal fun FamilyErrorNotice(error: MutableState<String?>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { error.value = null }) { Text("Скрыть") }
    }
}

@Composable
internal fun AppEmptyState(title: String, description: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(description, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The family's name and my place in it, with the field that renames the family. */
@Composable
internal fun FamilyDetailsHeader(
    data: FamilyDetailsResponse,
    familyNameDraft: MutableState<String>,
    saving: Boolean,
    onSave: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(data.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Моя роль: ${roleTitle(data.myRole)}")
            (data.myDisplayName ?: data.myNickname ?: data.myEmail)?.let { Text("Я: $it") }
            OutlinedTextField(
                value = familyNameDraft.value,
                onValueChange = { familyNameDraft.value = it },
                label = { Text("Название семьи") },
                singleLine = true,
                enabled = !saving,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = onSave, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                Text(if (saving) "Сохраняю..." else "Сохранить название")
            }
        }
    }
}

@Composable
internal fun FamilyRefreshIndicator(refreshing: MutableState<Boolean>) {
    if (refreshing.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}

@Composable
private fun FamilyLinkCard(title: String, description: String, button: String, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(description, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(button) }
        }
    }
}

@Composable
internal fun FamilyRolesCard(onOpenRoles: (Long) -> Unit, familyId: Long) {
    FamilyLinkCard("Участники и роли", "Роли, права и показ участников на карте.", "Открыть участников") {
        onOpenRoles(familyId)
    }
}

@Composable
internal fun FamilyInvitesCard(onOpenInvites: (Long) -> Unit, familyId: Long) {
    FamilyLinkCard("Приглашения", "Пригласите участника по email и выберите его роль.", "Пригласить участника") {
        onOpenInvites(familyId)
    }
}

@Composable
internal fun FamilyQuickActions(onOpenMap: (Long) -> Unit, familyId: Long) {
    Button(onClick = { onOpenMap(familyId) }, modifier = Modifier.fillMaxWidth()) { Text("Открыть карту семьи") }
}

/** The family's child devices, each drawn by ChildDeviceItemContent, and the way to add one. */
@Composable
internal fun LazyItemScope.FamilyChildrenSection(
    children: List<ChildDeviceResponse>,
    onOpenChild: (Long) -> Unit,
    onAddChild: (Long) -> Unit,
    context: Context,
    familyId: Long,
) {
    val itemContent = ChildDeviceItemContent(children, { onOpenChild(it.id) }, context, familyId)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Дети", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (children.isEmpty()) Text("Устройства детей ещё не добавлены.")
        children.forEachIndexed { index, child -> key(child.id) { itemContent(this@FamilyChildrenSection, index) } }
        OutlinedButton(onClick = { onAddChild(familyId) }, modifier = Modifier.fillMaxWidth()) {
            Text("Добавить ребёнка")
        }
    }
}

@Composable
internal fun FamilyParentDevicesItem(onOpenMyParentDevices: (Long) -> Unit, familyId: Long) {
    FamilyLinkCard(
        "Мои устройства",
        "Телефоны, с которых вы передаёте координаты в эту семью.",
        "Открыть мои устройства",
        OpenParentDevicesAction(onOpenMyParentDevices, familyId),
    )
}

@Composable
internal fun FamilyDangerZone() {
    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Опасная зона", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        Text("Выход из семьи и её удаление нельзя отменить.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun FamilyActionsItem(
    onLeaveFamily: (Long) -> Unit,
    familyId: Long,
    onDeleteFamily: (Long) -> Unit,
    onLogout: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { onLeaveFamily(familyId) }, modifier = Modifier.fillMaxWidth()) {
            Text("Покинуть семью")
        }
        Button(
            onClick = { onDeleteFamily(familyId) },
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Удалить семью")
        }
        TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Выйти из аккаунта") }
    }
}
