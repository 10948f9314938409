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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.auth.SessionManager
import com.example.familytracker.data.LoginRequest
import com.example.familytracker.data.RegisterRequest
import com.example.familytracker.data.SessionStore
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * Sign-in and registration. Tokens go where AppGraph's init and AuthInterceptor read them:
 * AuthStore (persisted) and SessionStore (in memory); then the session is marked logged in.
 */
@Composable
fun AuthScreen(
    onAuthenticated: () -> Unit,
    sessionHint: String?,
    onOpenChildDeviceLink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    var registerMode by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        if (email.isBlank() || password.isBlank()) {
            error = "Введите email и пароль"
            return
        }
        scope.launch {
            var authenticated = false
            try {
                loading = true
                error = null
                val response = if (registerMode) {
                    graph.api.register(
                        RegisterRequest(
                            email = email.trim(),
                            password = password,
                            displayName = displayName.trim().ifBlank { null },
                        )
                    )
                } else {
                    graph.api.login(LoginRequest(email = email.trim(), password = password))
                }
                graph.authStore.saveTokens(response.accessToken, response.refreshToken)
                SessionStore.accessToken = response.accessToken
                SessionStore.refreshToken = response.refreshToken
                SessionManager.setLoggedIn(true)
                authenticated = true
            } catch (e: HttpException) {
                error = when {
                    !registerMode && (e.code() == 400 || e.code() == 401 || e.code() == 403) ->
                        "Неверный email или пароль"
                    registerMode && e.code() == 409 -> "Пользователь с таким email уже существует"
                    registerMode -> "Не удалось зарегистрироваться (код ${e.code()})"
                    else -> "Не удалось войти (код ${e.code()})"
                }
            } catch (e: IOException) {
                error = "Нет связи с сервером"
            } catch (e: Throwable) {
                error = e.message ?: "Не удалось выполнить запрос"
            } finally {
                loading = false
            }
            // Outside the try, so a failure in the caller's navigation is not shown as a sign-in error.
            if (authenticated) onAuthenticated()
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
        Text(
            if (registerMode) "Регистрация" else "Вход",
            style = MaterialTheme.typography.headlineSmall,
        )
        if (sessionHint != null) {
            Text(sessionHint, color = MaterialTheme.colorScheme.error)
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (registerMode) {
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя (необязательно)") },
                singleLine = true,
            )
        }
        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) {
            Text(if (registerMode) "Зарегистрироваться" else "Войти")
        }
        if (loading) {
            CircularProgressIndicator()
        }
        if (error != null) {
            Text("Ошибка: $error", color = MaterialTheme.colorScheme.error)
        }
        TextButton(
            onClick = {
                registerMode = !registerMode
                error = null
            },
            enabled = !loading,
        ) {
            Text(if (registerMode) "Уже есть аккаунт? Войти" else "Нет аккаунта? Зарегистрироваться")
        }
        TextButton(onClick = onOpenChildDeviceLink, enabled = !loading) {
            Text("Это устройство ребёнка")
        }
    }
}
