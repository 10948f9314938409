/*
 * Checks once, on first composition, whether the server offers a newer Android build and, if so,
 * shows a dialog with its version and changelog. The installed version code goes to the
 * repository, and the response is stored in remembered state that drives the dialog. Confirming
 * opens the download link in another app through an ACTION_VIEW intent, and any failure appears
 * inside the dialog text. A required update cannot be dismissed, because the back press, outside
 * taps and the missing "Later" button all leave it open.
 */
package com.example.familytracker.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.AndroidAppUpdateResponse
import com.example.familytracker.update.AppVersionReader
import kotlinx.coroutines.launch

@Composable
fun AppUpdatePrompt() {
    val context = LocalContext.current
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<AndroidAppUpdateResponse?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var dismissedVersionCode by remember { mutableStateOf<Long?>(null) }

    // Keyed on Unit, so the check runs once per entry into composition; a failed version read or
    // network call is swallowed and leaves no dialog.
    LaunchedEffect(Unit) {
        runCatching {
            val currentVersionCode = AppVersionReader.versionCode(context)
            graph.repository.getLatestAndroidAppUpdate(currentVersionCode)
        }.onSuccess { response ->
            // Show the prompt unless the user already postponed this exact version.
            if (
                (response.updateAvailable || response.required) &&
                response.versionCode != dismissedVersionCode
            ) {
                update = response
            }
        }
    }

    // With no pending update the composable returns early and draws nothing.
    val visibleUpdate = update ?: return
    AlertDialog(
        onDismissRequest = {
            if (!visibleUpdate.required) {
                dismissedVersionCode = visibleUpdate.versionCode
                update = null
            }
        },
        title = {
            Text(if (visibleUpdate.required) "Требуется обновление" else "Доступна новая версия")
        },
        text = {
            // Gson leaves a missing list null despite the declared type.
            val changelogText = visibleUpdate.changelog.orEmpty().takeIf { it.isNotEmpty() }
                ?.joinToString(separator = "\n") { "• $it" }
                ?: "Новая версия приложения готова к установке."
            Text(
                buildString {
                    // With versionName "2.1" and changelog ["A", "B"], the body reads the version
                    // line, a blank line, then "• A" and "• B" on separate lines.
                    append("Версия: ")
                    append(visibleUpdate.versionName)
                    append("\n\n")
                    append(changelogText)
                    if (error != null) {
                        append("\n\nОшибка: ")
                        append(error)
                    }
                },
            )
        },
        confirmButton = {
            Button(
                enabled = !loading,
                onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        // While loading is true both buttons are disabled, so a second tap cannot
                        // start another intent.
                        runCatching {
                            // A blank downloadUrl falls back to changelogUrl; if both are blank,
                            // check throws and its message becomes the shown error.
                            val downloadUrl = visibleUpdate.downloadUrl.ifBlank {
                                visibleUpdate.changelogUrl
                            }
                            check(downloadUrl.isNotBlank()) { "Ссылка на APK не передана сервером" }
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).apply {
                                    // Lets startActivity succeed even when the context is not an
                                    // Activity, which otherwise requires a new task.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                },
                            )
                        }.onSuccess {
                            // Required updates keep the dialog showing after the link opens.
                            if (!visibleUpdate.required) {
                                update = null
                            }
                        }.onFailure {
                            // Exceptions without a message show their class name instead.
                            error = it.message ?: it::class.java.simpleName
                        }
                        // Runs after either outcome, re-enabling both buttons.
                        loading = false
                    }
                },
            ) {
                Text(if (loading) "Открываю..." else "Установить")
            }
        },
        dismissButton = {
            if (!visibleUpdate.required) {
                // Omitted for required updates, leaving confirm as the only button.
                TextButton(
                    enabled = !loading,
                    onClick = {
                        dismissedVersionCode = visibleUpdate.versionCode
                        update = null
                    },
                ) {
                    Text("Позже")
                }
            }
        },
    )
}
