/*
 * Lets a user create an invitation to a family from an optional email and one of three role
 * strings, calling the repository's createInvite in a coroutine. The form fields, loading flag,
 * error text and resulting token are kept in remembered Compose state, so each change recomposes
 * the column. A returned token is shown with a button that passes it to onOpenInvitePreview, while
 * a failure shows the exception message instead.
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
import androidx.compose.material3.FilterChip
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
import kotlinx.coroutines.launch

/**
 * familyId goes to createInvite unchanged, and this composable does no check on it.
 */
@Composable
fun CreateInviteScreen(
    familyId: Long,
    onOpenInvitePreview: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    // remember keeps these values across recompositions only while the screen stays in
    // composition. A configuration change resets them, because rememberSaveable is not used.
    var email by remember { mutableStateOf("") }
    // role holds the exact string sent to createInvite. Starting at "VIEWER" means one chip is
    // always selected, so a request never carries an empty role.
    var role by remember { mutableStateOf("VIEWER") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until a call succeeds. A later failure sets error but leaves the earlier token on
    // screen.
    var createdToken by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Создать приглашение", style = MaterialTheme.typography.headlineSmall)

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email приглашенного (необязательно)") }
        )

        Text("Роль", style = MaterialTheme.typography.titleMedium)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Each chip compares its own constant against role, so picking one deselects the
            // others without extra state.
            FilterChip(
                selected = role == "VIEWER",
                onClick = { role = "VIEWER" },
                label = { Text("Наблюдатель") }
            )
            FilterChip(
                selected = role == "PARENT_LIMITED",
                onClick = { role = "PARENT_LIMITED" },
                label = { Text("Родитель (ограниченный)") }
            )
            FilterChip(
                selected = role == "PARENT_FULL",
                onClick = { role = "PARENT_FULL" },
                label = { Text("Родитель (полный)") }
            )
        }

        error?.let { Text("Ошибка: $it", color = MaterialTheme.colorScheme.error) }

        createdToken?.let { token ->
            Text("Токен приглашения: $token")
            Button(
                onClick = { onOpenInvitePreview(token) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Открыть preview приглашения")
            }
        }

        Button(
            onClick = {
                scope.launch {
                    // Clearing error before the call hides the previous attempt's message while
                    // the new request runs.
                    loading = true
                    error = null
                    runCatching {
                        // ifBlank turns a blank or whitespace-only email, such as "  ", into null,
                        // so the repository gets no address rather than spaces.
                        graph.repository.createInvite(
                            familyId,
                            email.ifBlank { null },
                            role
                        )
                    }.onSuccess { invite ->
                        createdToken = invite.token
                    }.onFailure {
                        // Uses a fixed text when the exception carries no message.
                        error = it.message ?: "Не удалось создать приглашение"
                    }
                    // Runs after either branch, so the button is enabled again whether the call
                    // succeeded or failed.
                    loading = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading
        ) {
            if (loading) {
                CircularProgressIndicator()
            } else {
                Text("Создать приглашение")
            }
        }
    }
}
