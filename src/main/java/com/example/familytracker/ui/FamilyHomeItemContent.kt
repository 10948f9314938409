/*
 * Renders the tracking controls inside a lazy list item of a family's home screen. It shows a
 * status line, then one primary button picked from three states: permission missing, tracking off,
 * or tracking on. It then shows an optional background-location button, a settings button and a
 * note. The caller owns all state and passes in the permission flags, launchers and MutableState
 * holders. This function only reads the flags and forwards the holders into action objects that
 * serve as click handlers.
 */
package com.example.familytracker.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import kotlinx.coroutines.CoroutineScope

/**
 * As an extension on LazyItemScope, it can be called only from inside a lazy list item. The two
 * tracking actions take the same states in different orders: errorState comes after
 * permissionRefreshTickState for enabling and before it for disabling, so edits must follow each
 * constructor's order.
 */
@Composable
internal fun LazyItemScope.FamilyHomeItemContent(
    trackingEnabled: Boolean,
    hasForegroundPermission: Boolean,
    hasBackgroundPermission: Boolean,
    foregroundPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingStartTrackingState: MutableState<Boolean>,
    scope: CoroutineScope,
    graph: AppGraph,
    familyId: Long,
    context: android.content.Context,
    permissionRefreshTickState: MutableIntState,
    familyState: MutableState<FamilyDetailsResponse?>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    familyNameDraftState: MutableState<String>,
    childrenState: MutableState<List<ChildDeviceResponse>>,
    backgroundPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Children are spaced 8dp apart vertically.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tracking flag wins over the permission flag. For example, trackingEnabled true with
        // hasForegroundPermission false still shows the "enabled" message.
        Text(
            if (trackingEnabled) {
                "Передача координат с этого устройства включена."
            } else if (hasForegroundPermission) {
                "Разрешение на геолокацию выдано. Можно включить передачу координат."
            } else {
                "Разрешение на геолокацию ещё не выдано."
            }
        )

        // Without location permission only the request is offered; otherwise start or stop tracking
        if (!hasForegroundPermission) {
            // The pending-start flag is set before the launch, so it is already true whenever the
            // permission result comes back. Fine and coarse location are requested together
            // through the multiple-permissions launcher.
            Button(
                onClick = {
                    pendingStartTrackingState.value = true
                    foregroundPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Label reads "Grant location permission".
                Text("Выдать разрешение на геолокацию")
            }
        } else if (!trackingEnabled) {
            // Server setting first; the local service starts only after the server accepts it.
            Button(
                onClick = EnableTrackingAction(
                    scope, graph, familyId, context, permissionRefreshTickState, familyState,
                    loadingState, refreshingState, errorState, familyNameDraftState, childrenState
                ),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Старт передачи координат") }
        } else {
            // The service is stopped and the flag cleared even when the server is unreachable.
            Button(
                onClick = DisableTrackingAction(
                    scope, graph, familyId, context, errorState, permissionRefreshTickState, familyState,
                    loadingState, refreshingState, familyNameDraftState, childrenState
                ),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Стоп передачи координат") }
        }

        // Background location is a separate permission only from Android Q on, so older versions
        // never show this button. It appears only once foreground access is held, because the
        // platform grants background location only on top of foreground access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasForegroundPermission && !hasBackgroundPermission) {
            // This action gets the single-permission launcher, unlike the array-based foreground
            // request above.
            OutlinedButton(
                onClick = OpenBackgroundPermissionAction(backgroundPermissionLauncher),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Выдать фоновую геолокацию")
            }
        }

        // This button is shown in every state, including when all permissions are granted and
        // tracking is on.
        OutlinedButton(
            onClick = OpenAppSettingsAction(context),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Открыть настройки Family Tracker")
        }

        // The note says that the switch enables the server-side permission to send coordinates and
        // starts or stops sending from this device.
        Text(
            "Важно: переключатель включает серверное разрешение на передачу координат и запускает/останавливает отправку с этого устройства.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
