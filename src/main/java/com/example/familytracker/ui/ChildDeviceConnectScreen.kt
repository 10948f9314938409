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
        deviceMe.value = try {
            graph.repository.getDeviceMe(token)
        } catch (t: Throwable) {
            error.value = t.message ?: "Не удалось получить данные устройства"
            null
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
            }
        }

        // Once the phone is linked, the way back to the parent sign-in is behind the settings PIN.
        if (savedToken.value.isBlank() || settingsUnlocked.value) {
            TextButton(onClick = onBackToParentLogin, enabled = !loading.value) {
                Text("Войти как родитель")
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
