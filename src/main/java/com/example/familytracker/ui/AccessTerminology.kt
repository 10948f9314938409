/*
 * Maps role and permission codes to Russian labels and explanations for display, and provides a
 * small round "?" button that a screen can place beside such a label to open an explanation. The
 * four lookup functions are pure and independent of each other. Each matches its code exactly and
 * case-sensitively, so an unknown or differently cased code falls to the else branch instead of
 * failing. Titles and descriptions are kept in step only by hand, so a new code needs a branch in
 * both functions of its pair.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds no state; whatever the click opens is owned and shown by the caller through onClick.
 */
@Composable
fun InfoCircleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its padding or alignment sits outside the fixed
    // 24 dp size. Clip precedes background and clickable, so both the fill and the press ripple
    // stay inside the circle.
    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(Color(0xFF1976D2))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The Box's contentAlignment centers this glyph. White is hard-coded against the
        // hard-coded background color rather than taken from the theme, so neither follows a theme
        // change.
        Text(
            text = "?",
            style = MaterialTheme.typography.labelMedium,
            color = Color.White
        )
    }
}

/**
 * An unmatched role returns the raw code unchanged, so "ADMIN" is shown as "ADMIN".
 */
fun roleTitle(role: String): String =
    when (role) {
        "OWNER" -> "Владелец"
        "PARENT_FULL" -> "Родитель с полным доступом"
        "PARENT_LIMITED" -> "Родитель с ограниченным доступом"
        "VIEWER" -> "Наблюдатель"
        else -> role
    }

/**
 * Unlike roleTitle, the fallback puts a "technical role" prefix before the raw code, so "ADMIN"
 * becomes "Техническая роль: ADMIN".
 */
fun roleDescription(role: String): String =
    when (role) {
        "OWNER" ->
            "Полный доступ к семье: управление участниками, детьми, устройствами, приглашениями и удалением семьи."

        "PARENT_FULL" ->
            "Может видеть ребёнка на карте, историю, родительские локации и обычно может добавлять детские устройства."

        "PARENT_LIMITED" ->
            "Ограниченный доступ: видит местоположение ребёнка и получает уведомления, без управления семьёй."

        "VIEWER" ->
            "Только просмотр доступной информации без управления участниками и устройствами."

        else ->
            "Техническая роль: $role"
    }

/**
 * Covers the same sixteen codes as permissionDescription. The blank lines only group the branches
 * and have no effect. An unmatched code is returned as-is.
 */
fun permissionTitle(permission: String): String =
    when (permission) {
        "VIEW_CHILD_LOCATION" -> "Видеть местоположение ребёнка"
        "VIEW_CHILD_HISTORY" -> "Видеть историю перемещений ребёнка"
        "VIEW_PARENT_LOCATIONS" -> "Видеть местоположение родителей"

        "RECEIVE_ALERTS" -> "Получать уведомления"
        "VIEW_GEOFENCES" -> "Видеть геозоны"

        "SHARE_OWN_LOCATION" -> "Передавать свою геолокацию"
        "PAIR_CHILD_DEVICE" -> "Добавлять устройство ребёнка"

        "DISABLE_CHILD_TRACKING" -> "Отключать трекинг ребёнка"
        "ENABLE_CHILD_TRACKING" -> "Включать трекинг ребёнка"

        "REMOVE_CHILD_DEVICE" -> "Удалять устройство ребёнка"

        "MANAGE_GEOFENCES" -> "Управлять геозонами"

        "VIEW_AUDIT_LOG" -> "Видеть журнал действий"

        "INVITE_MEMBERS" -> "Приглашать участников"
        "REMOVE_MEMBERS" -> "Удалять участников"
        "MANAGE_MEMBER_PERMISSIONS" -> "Управлять ролями и правами"

        "EXPORT_DATA" -> "Экспортировать данные"

        else -> permission
    }

/**
 * The branch order differs from permissionTitle, but it has no effect because every key is
 * distinct. An unmatched code gets a "technical permission" prefix, so "FOO" becomes "Техническое
 * право: FOO".
 */
fun permissionDescription(permission: String): String =
    when (permission) {
        "VIEW_CHILD_LOCATION" ->
            "Позволяет видеть последнюю геолокацию ребёнка на карте и в карточке ребёнка."

        "VIEW_CHILD_HISTORY" ->
            "Позволяет смотреть историю перемещений ребёнка за выбранный период."

        "VIEW_PARENT_LOCATIONS" ->
            "Позволяет видеть местоположение взрослых участников, которые включили передачу геолокации."

        "VIEW_GEOFENCES" ->
            "Позволяет просматривать созданные безопасные зоны и зоны контроля."

        "RECEIVE_ALERTS" ->
            "Позволяет получать push-уведомления и предупреждения семьи."

        "SHARE_OWN_LOCATION" ->
            "Позволяет участнику включать передачу своей геолокации семье."

        "PAIR_CHILD_DEVICE" ->
            "Позволяет добавлять детское устройство и создавать код подключения."

        "DISABLE_CHILD_TRACKING" ->
            "Позволяет временно отключать передачу геолокации детского устройства."

        "MANAGE_GEOFENCES" ->
            "Позволяет создавать, редактировать и удалять геозоны."

        "INVITE_MEMBERS" ->
            "Позволяет создавать приглашения для новых участников семьи."

        "REMOVE_MEMBERS" ->
            "Позволяет удалять участников из семьи."

        "MANAGE_MEMBER_PERMISSIONS" ->
            "Позволяет менять роли, права и настройки других участников."

        "EXPORT_DATA" ->
            "Позволяет экспортировать данные семьи, если такая функция включена."

        "REMOVE_CHILD_DEVICE" ->
            "Позволяет удалить детское устройство из семьи. После удаления токен устройства перестаёт работать."

        "ENABLE_CHILD_TRACKING" ->
            "Позволяет снова включать передачу геолокации детского устройства."

        "VIEW_AUDIT_LOG" ->
            "Позволяет видеть журнал важных действий в семье."

        else ->
            "Техническое право: $permission"
    }
