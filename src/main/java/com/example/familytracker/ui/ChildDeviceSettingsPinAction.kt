/*
 * Unlocks the child-device settings screen by checking the typed PIN against the server with the
 * stored device token. The outcome is written back into shared Compose state as an unlock flag or
 * an error text.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState

import com.example.familytracker.AppGraph

class ChildDeviceSettingsPinAction(
    private val graph: AppGraph,
    private val savedToken: MutableState<String>,
    private val error: MutableState<String?>,
    private val settingsPinInput: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val settingsUnlocked: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Both blank checks return before loading is set. The finally block still clears
            // loading.
            if (savedToken.value.isBlank()) {
                error.value = "Device token не найден. Переподключите устройство кодом от родителя."
                return
            }
            if (settingsPinInput.value.isBlank()) {
                error.value = "Введите PIN-код"
                return
            }
            loading.value = true
            error.value = null
            val result = graph.repository.verifyDeviceSettingsPin(savedToken.value, settingsPinInput.value)
            // A false result leaves settingsUnlocked unchanged, so an earlier unlock stays in
            // effect.
            if (result.valid) {
                settingsUnlocked.value = true
                error.value = null
            } else {
                error.value = "Неверный PIN-код"
            }
        } catch (t: Throwable) {
            // Network or repository failures land here, not in the invalid-PIN branch above.
            error.value = t.message ?: "Не удалось проверить PIN-код"
        } finally {
            loading.value = false
        }
    }
}
