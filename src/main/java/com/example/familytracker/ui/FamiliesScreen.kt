/*
 * Shows the user's families in a scrolling list that is fetched from the app graph's repository
 * when the screen first enters composition. The screen keeps its own state holders and hands
 * several of them, with a reload lambda, to the header, which can change them directly. Below the
 * header, the list shows one of four states: loading, an error with a retry action, an empty list,
 * or one row per family.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.FamilyResponse

@Composable
fun FamiliesScreen(
    onOpenFamily: (Long) -> Unit,
    onOpenMyInvites: () -> Unit,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()

    val loading = remember { mutableStateOf(true) }
    val creating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val families = remember { mutableStateOf<List<FamilyResponse>>(emptyList()) }
    val familyName = remember { mutableStateOf("") }
    val creationLocked = remember { mutableStateOf(false) }
    val creationLockMessage = remember { mutableStateOf<String?>(null) }

    // Loads the user's families and whether creating a new family is currently locked.
    suspend fun load() {
        try {
            loading.value = true
            error.value = null
            // Families are fetched before the creation status, so if this call throws, the lock
            // flag and message keep their earlier values.
            families.value = graph.repository.getMyFamilies()
            val status = graph.repository.getFamilyCreationStatus()
            creationLocked.value = status.locked
            creationLockMessage.value = status.message
        } catch (e: Throwable) {
            // A generic fallback is used when the exception carries no message. A non-null error
            // switches the list body to the error and retry items.
            error.value = e.message ?: "Не удалось загрузить семьи"
        } finally {
            // Runs on failure too, so the body stops showing the loading item and can reach the
            // error branch.
            loading.value = false
        }
    }

    // With Unit as the key, this runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            FamiliesScreenHeader(
                onOpenMyInvites = onOpenMyInvites,
                creationLocked = creationLocked.value,
                creationLockMessage = creationLockMessage.value,
                familyName = familyName,
                scope = scope,
                graph = graph,
                onOpenFamily = onOpenFamily,
                creating = creating,
                error = error,
                loading = loading,
                reload = { load() }
            )
        }

        when {
            // Loading is checked first, so stale errors or families stay hidden while a reload
            // runs.
            loading.value -> item { FamiliesLoadingItem() }
            error.value != null -> {
                item { FamiliesErrorItem(error.value) }
                item {
                    FamiliesRetryItem(scope = scope, reload = { load() })
                }
            }
            families.value.isEmpty() -> item { FamiliesEmptyItem() }
            else -> {
                items(families.value) { family: FamilyResponse ->
                    FamilyItem(family, onOpenFamily)
                }
            }
        }
    }
}
