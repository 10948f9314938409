/*
 * Lets a parent register a child device for the given family and then shows what the repository
 * returns: a pair code, its expiry and next-refresh times, the device id and a settings PIN. All
 * state lives in remembered Compose variables. The create button fills them from
 * registerChildDevice. Once a pair code is set, the name field and the create button lock, and the
 * PIN and code refresh actions reuse the stored device id to call the repository again. Each call
 * runs in a coroutine from rememberCoroutineScope, and failures are reported through the shared
 * error text at the bottom.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun AddChildDeviceScreen(
    familyId: Long,
    onCreated: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The graph comes from a composition local, so this screen must be composed under a provider
    // of LocalAppGraph; only its repository is used here.
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    var childName by remember { mutableStateOf("") }
    // There is one busy flag per action. The spinner shows while any of them is true, but each
    // button checks only some of them, so code refresh stays enabled during a PIN refresh or a
    // creation request.
    var loading by remember { mutableStateOf(false) }
    var refreshingCode by remember { mutableStateOf(false) }
    var pinRefreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null createdPairCode also serves as the created flag: it disables the name field and
    // the create button and reveals the result block.
    var createdPairCode by remember { mutableStateOf<String?>(null) }
    var pairCodeExpiresAt by remember { mutableStateOf<String?>(null) }
    var pairCodeNextRefreshAt by remember { mutableStateOf<String?>(null) }
    var createdChildName by remember { mutableStateOf<String?>(null) }
    var createdChildDeviceId by remember { mutableStateOf<Long?>(null) }
    var settingsPin by remember { mutableStateOf<String?>(null) }

    Column(
        modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Добавить устройство ребёнка", style = MaterialTheme.typography.headlineSmall)
        Text("ID семьи: $familyId")
        OutlinedTextField(
            value = childName,
            onValueChange = { childName = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = createdPairCode == null,
            label = { Text("Имя ребёнка") },
            singleLine = true,
        )
        Button(
            onClick = {
                scope.launch {
                    try {
                        // The blank check runs inside the coroutine, so its early return still
                        // passes through finally, which resets loading even though loading was
                        // never set.
                        if (childName.isBlank()) {
                            error = "Введите имя ребёнка"
                            return@launch
                        }
                        loading = true
                        error = null
                        // Clearing the code hides the result block while the request is in flight.
                        createdPairCode = null
                        // A new random UUID is generated on each press, so a retry after a failure
                        // registers under a different device UUID. The name is trimmed, so "  x  "
                        // is sent as "x".
                        val created = graph.repository.registerChildDevice(
                            familyId = familyId,
                            childName = childName.trim(),
                            deviceUuid = UUID.randomUUID().toString(),
                            platform = "ANDROID_CHILD",
                        )
                        createdChildName = created.childName
                        createdChildDeviceId = created.id
                        createdPairCode = created.pairCode
                        pairCodeExpiresAt = created.pairCodeExpiresAt
                        pairCodeNextRefreshAt = created.pairCodeNextRefreshAt
                        settingsPin = created.settingsPin
                        // If the server returns a null code, the result block stays hidden and the
                        // create button enables again. A blank but non-null code shows the block
                        // with an empty code.
                        if (created.pairCode.isNullOrBlank()) {
                            error = "Устройство создано, но backend не вернул 6-значный код"
                        }
                    } catch (e: Throwable) {
                        // Any Throwable lands here, including coroutine cancellation. A fixed text
                        // replaces a null message.
                        error = e.message ?: "Не удалось зарегистрировать устройство"
                    } finally {
                        loading = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && createdPairCode == null,
        ) {
            Text(if (loading) "Создание..." else "Создать код подключения")
        }
        // One shared spinner covers all three actions, so it does not show which request is
        // running.
        if (loading || refreshingCode || pinRefreshing) {
            CircularProgressIndicator()
        }
        createdPairCode?.let { code ->
            Text("Код для детского устройства создан", style = MaterialTheme.typography.titleMedium)
            Text("Ребёнок: ${createdChildName.orEmpty()}")
            Text("Device ID: ${createdChildDeviceId ?: "-"}")
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("PIN настроек: ${settingsPin ?: "—"}", modifier = Modifier.weight(1f))
                IconButton(
                    onClick = {
                        val deviceId = createdChildDeviceId ?: return@IconButton
                        scope.launch {
                            pinRefreshing = true
                            error = null
                            try {
                                val response = graph.repository.regenerateChildDeviceSettingsPin(deviceId)
                                // Only the PIN is replaced. The pair code, its times and the
                                // device id are kept.
                                settingsPin = response.settingsPin
                            } catch (e: Throwable) {
                                error = e.message ?: "Не удалось обновить PIN"
                            } finally {
                                pinRefreshing = false
                            }
                        }
                    },
                    enabled = !pinRefreshing && !loading,
                ) {
                    Text(if (pinRefreshing) "…" else "↻")
                }
            }
            SelectionContainer {
                Text(code, style = MaterialTheme.typography.headlineLarge)
            }
            // This hint is static text. The screen starts no timer and does not stop refreshes
            // within a minute; the refresh button is disabled only while its own request is in
            // flight.
            Text(
                "Код действителен 10 минут. Новый код можно создать не чаще одного раза в минуту.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Expiry and next-refresh values are shown exactly as the server strings arrive, with
            // no parsing, formatting or countdown.
            Text("Истекает: ${pairCodeExpiresAt ?: "-"}")
            Text("Следующее обновление: ${pairCodeNextRefreshAt ?: "-"}")
            Button(
                onClick = {
                    val deviceId = createdChildDeviceId ?: return@Button
                    scope.launch {
                        refreshingCode = true
                        error = null
                        try {
                            // A successful refresh replaces the code and both times together.
                            // After a failure, all three keep their old values and only the error
                            // text changes.
                            val response = graph.repository.regenerateChildDevicePairCode(deviceId)
                            createdPairCode = response.pairCode
                            pairCodeExpiresAt = response.expiresAt
                            pairCodeNextRefreshAt = response.nextRefreshAt
                        } catch (e: Throwable) {
                            error = e.message ?: "Не удалось обновить код"
                        } finally {
                            refreshingCode = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !refreshingCode,
            ) {
                Text(if (refreshingCode) "Обновление..." else "Обновить код")
            }
            Text(
                "Откройте приложение на устройстве ребёнка и введите этот 6-значный код. " +
                    "Длинный device token ребёнку вводить больше не нужно.",
                style = MaterialTheme.typography.bodySmall,
            )
            // onCreated is passed straight through. All the remembered state is lost once the
            // caller removes this screen from composition.
            Button(
                onClick = onCreated,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Вернуться к списку детей")
            }
        }
        // An error stays visible until an action clears it. A blank name does not clear it, while
        // each refresh and each creation past the name check reset it to null before their calls.
        if (error != null) {
            Text("Ошибка: $error", color = MaterialTheme.colorScheme.error)
        }
    }
}
