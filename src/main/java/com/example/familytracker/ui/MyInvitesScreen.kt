/*
 * Shows the current user's family invites, as returned by the repository's getMyInvites, in a
 * scrollable list loaded once when the screen enters composition. Four remembered state values
 * decide what the list shows: a spinner while loading, an error with a retry button, an
 * empty-state message, or one row per invite. Each row gets setters for that shared state, so a
 * row can change loading, report errors or replace the list, and onAccepted is handed on
 * unchanged.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.FamilyInviteResponse
import kotlinx.coroutines.launch

@Composable
fun MyInvitesScreen(
    onAccepted: () -> Unit,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has called
    // load().
    var isLoading by remember { mutableStateOf(true) }
    // Held here and shared by every row, so one row's action state is seen by all rows.
    var isActionLoading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var invites by remember { mutableStateOf<List<FamilyInviteResponse>>(emptyList()) }

    // The finally block resets isLoading whether the call succeeds or throws, so the screen leaves
    // the spinner either way. On failure invites keeps its previous value, and the exception
    // message, or a fixed fallback when it is null, becomes errorText.
    suspend fun load() {
        try {
            isLoading = true
            errorText = null
            invites = graph.repository.getMyInvites()
        } catch (e: Throwable) {
            errorText = e.message ?: "Не удалось загрузить приглашения"
        } finally {
            isLoading = false
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                text = "Приглашения",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Здесь показаны ожидающие приглашения в семью.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The order of branches matters: loading wins over error, and error over the list, so an
        // older list is hidden while an error shows.
        if (isLoading) {
            item {
                CircularProgressIndicator()
            }
        } else if (errorText != null) {
            item {
                Text(
                    text = errorText.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            item {
                // Runs in the composition-bound scope, so a retry still in flight is cancelled if
                // the screen leaves composition.
                Button(onClick = { scope.launch { load() } }) {
                    Text("Повторить")
                }
            }
        } else if (invites.isEmpty()) {
            item {
                Text(
                    text = "Пока нет активных приглашений.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // These lambdas write straight into this screen's state, so setting invites from a row
            // recomposes the whole list.
            items(invites) { invite ->
                InviteRowContent(
                    invite,
                    scope,
                    graph,
                    onAccepted,
                    isActionLoading,
                    { isActionLoading = it },
                    { errorText = it },
                    { isLoading = it },
                    { invites = it }
                )
            }
        }
    }
}
