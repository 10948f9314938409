package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.DeviceMeResponse
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Logged-out mode for a child's phone: links it with the parent's 6-character pair code, shows what
 * it is linked to, and keeps the way back to the parent sign-in behind the settings PIN.
 */
@Composable
fun ChildDeviceConnectScreen(
    onBackToParentLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalAppGraph.current
    val store = graph.childDeviceTokenStore
    val scope = rememberCoroutineScope()

    val pairCode = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Seeded from the store, so a phone linked earlier opens already linked.
    val savedToken = remember { mutableStateOf(store.getToken().orEmpty()) }
    val linkedName = remember { mutableStateOf(store.getChildName().orEmpty()) }
    val linkedDeviceId = remember { mutableLongStateOf(store.getChildDeviceId() ?: 0L) }
    val linkedFamilyId = remember { mutableLongStateOf(store.getFamilyId() ?: 0L) }
    val permissionRefreshKey = remember { mutableIntStateOf(0) }
    val settingsPinInput = remember { mutableStateOf("") }
    val settingsUnlocked = remember { mutableStateOf(false) }
    val deviceMe = remember { mutableStateOf<DeviceMeResponse?>(null) }

    val claim = remember {
        ChildDeviceConnectClaimAction(
            graph, pairCode, error, loading, savedToken, linkedName,
            linkedDeviceId, linkedFamilyId, permissionRefreshKey,
        )
    }
    val verifyPin = remember {
        ChildDeviceSettingsPinAction(graph, savedToken, error, settingsPinInput, loading, settingsUnlocked)
    }

    // Asks the server what this device token belongs to, again after each new link.
    LaunchedEffect(savedToken.value, permissionRefreshKey.intValue) {
        val token = savedToken.value
        if (token.isBlank()) {
            deviceMe.value = null
            return@LaunchedEffect
        }
        try {
            deviceMe.value = graph.repository.getDeviceMe(token)
        } catch (e: HttpException) {
            deviceMe.value = null
            if (e.code() == 401 || e.code() == 403 || e.code() == 404) {
                // The token no longer works (the parent deleted the device): forget it, so the
                // phone can be linked again instead of being stuck behind a PIN that can't be checked.
                store.clear()
                savedToken.value = ""
                error.value = "Устройство отключено родителем. Введите новый код."
            } else {
                error.value = "Не удалось получить данные устройства (код ${e.code()})"
            }
        } catch (t: Throwable) {
            deviceMe.value = null
            error.value = t.message ?: "Не удалось получить данные устройства"
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Устройство ребёнка", style = MaterialTheme.typography.headlineSmall)

        if (savedToken.value.isBlank()) {
            Text("Введите 6-значный код, который показал родитель в приложении.")
            OutlinedTextField(
                value = pairCode.value,
                onValueChange = { pairCode.value = it.trim().take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Код подключения") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Button(
                onClick = { scope.launch { claim() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
            ) {
                Text("Подключить")
            }
            TextButton(onClick = onBackToParentLogin, enabled = !loading.value) {
                Text("Войти как родитель")
            }
        } else {
            Text("Устройство подключено", style = MaterialTheme.typography.titleMedium)
            val me = deviceMe.value
            Text("Ребёнок: ${me?.childName ?: linkedName.value}")
            Text("ID семьи: ${me?.familyId ?: linkedFamilyId.longValue}")
            Text("ID устройства: ${me?.childDeviceId ?: linkedDeviceId.longValue}")
            if (me != null) {
                Text("Активно: ${if (me.active) "да" else "нет"}")
                Text("Трекинг: ${if (me.trackingEnabled) "включён" else "выключен"}")
            }

            if (!settingsUnlocked.value) {
                Text("Настройки", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = settingsPinInput.value,
                    onValueChange = { settingsPinInput.value = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PIN-код настроек") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Button(
                    onClick = { scope.launch { verifyPin() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                ) {
                    Text("Открыть настройки")
                }
            } else {
                Text("Настройки открыты", style = MaterialTheme.typography.titleMedium)
                OutlinedButton(
                    onClick = {
                        // Unlinking forgets the device token; the phone can then be linked anew.
                        store.clear()
                        savedToken.value = ""
                        linkedName.value = ""
                        linkedDeviceId.longValue = 0L
                        linkedFamilyId.longValue = 0L
                        settingsPinInput.value = ""
                        settingsUnlocked.value = false
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Отвязать устройство")
                }
                OutlinedButton(onClick = onBackToParentLogin, modifier = Modifier.fillMaxWidth()) {
                    Text("Войти как родитель")
                }
                TextButton(onClick = {
                    settingsPinInput.value = ""
                    settingsUnlocked.value = false
                }) {
                    Text("Закрыть настройки")
                }
            }
        }

        if (loading.value) {
            CircularProgressIndicator()
        }
        error.value?.let {
            Text("Ошибка: $it", color = MaterialTheme.colorScheme.error)
        }
    }
}
