/*
 * Shows an invitation looked up by a token and lets the user accept it. A local load function
 * fetches the invite from the app graph's repository on first composition and whenever the token
 * changes. It sets the loading and error state as it goes. The UI then picks one branch: a
 * spinner, an error with retry, a not-found message, or the invite details with an accept button.
 * Accepting sends the same token to the repository and calls onAccepted only if that call returns
 * without throwing.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.DeepLinkInviteResponse
import kotlinx.coroutines.launch

@Composable
fun InvitePreviewScreen(token: String, onAccepted: () -> Unit, modifier: Modifier = Modifier) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var actionLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var invite by remember { mutableStateOf<DeepLinkInviteResponse?>(null) }

    // Clears error before fetching so a retry hides the old message; invite is only assigned on
    // success, so a failed reload keeps the previous invite.
    suspend fun load() {
        try {
            loading = true
            error = null
            invite = graph.repository.getInviteByToken(token)
        } catch (e: Throwable) {
            error = e.message ?: "Не удалось загрузить приглашение"
        } finally {
            loading = false
        }
    }

    // Keyed on token, so a new token cancels any running fetch for the old one and starts a fresh
    // load.
    LaunchedEffect(token) {
        load()
    }

    Column(modifier = modifier
        .fillMaxSize()
        .statusBarsPadding()
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Приглашение", style = MaterialTheme.typography.headlineSmall)

        when {
            loading -> CircularProgressIndicator()
            // Retry is offered only when nothing was loaded; if an invite exists and a later call
            // failed, the error is shown in the details branch instead.
            error != null && invite == null -> {
                Text("Ошибка: ${error}", color = MaterialTheme.colorScheme.error)
                Button(
                    onClick = {
                        scope.launch {
                            load()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Повторить")
                }
            }
            // Reached when the fetch returned null without throwing.
            invite == null -> Text("Приглашение не найдено")
            else -> {
                // Safe to assert non-null here because the previous branch handles a null invite.
                val data = invite!!
                Text(data.familyDisplayName ?: "Семья #${data.familyId}", style = MaterialTheme.typography.titleMedium)
                data.inviterDisplayName?.takeIf { it.isNotBlank() }?.let {
                    Text("Пригласил: $it")
                }
                Text("Role: ${data.role}")
                Text("Email: ${data.email}")
                Text("Valid: ${if (data.valid) "Да" else "Нет"}")
                Text("Expires at: ${data.expiresAt}")
                Text("Permissions: ${data.permissions.joinToString()}")

                // Shows an accept failure, or a failed reload, above the button while keeping the
                // details visible.
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                }

                // Disabled while a request runs and when the invite is not valid, which blocks a
                // second accept during the first.
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                actionLoading = true
                                error = null
                                graph.repository.acceptInvite(token)
                                // Runs only after acceptInvite returns; if it throws, control goes
                                // to the catch and the user stays on this screen.
                                onAccepted()
                            } catch (e: Throwable) {
                                error = e.message ?: "Не удалось принять приглашение"
                            } finally {
                                actionLoading = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionLoading && data.valid
                ) {
                    if (actionLoading) CircularProgressIndicator() else Text("Принять приглашение")
                }
            }
        }
    }
}
