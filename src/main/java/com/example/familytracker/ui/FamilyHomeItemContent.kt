package com.example.familytracker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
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
import kotlinx.coroutines.launch

/**
 * Renders tracking status and controls. Clicks write straight into the caller's state holders, so
 * the family screen refreshes without its own reload.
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
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
            // The pending flag is set before the request, so it is already true when the
            // permission result arrives.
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
                Text("Выдать разрешение на геолокацию")
            }
        } else if (!trackingEnabled) {
            // The requested flag is saved before the server call, so it stays true even if
            // startTracking fails.
            Button(
                onClick = {
                    setTrackingState(context, TrackingRequestedPrefs.PREF_TRACKING_REQUESTED_KEY, true)
                    scope.launch {
                        // The local service starts only after the server accepts the start
                        // request.
                        runCatching { graph.api.startTracking(familyId) }
                            .onSuccess {
                                startTrackingServiceCompat(context, com.example.familytracker.tracking.TrackingService.START, familyId)
                                // Incrementing the tick changes its value, so anything keyed on it
                                // reads the permission state again.
                                permissionRefreshTickState.intValue += 1
                                val updatedFamily = graph.api.familyDetails(familyId)
                                familyState.value = updatedFamily
                                loadingState.value = false
                                refreshingState.value = false
                                errorState.value = null
                                familyNameDraftState.value = updatedFamily.familyName
                                childrenState.value = updatedFamily.children
                            }
                            .onFailure { errorState.value = it.message ?: "Ошибка старта передачи координат" }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Старт передачи координат") }
        } else {
            // The flag is cleared and the service stopped before the server call, so this device
            // stops sending even when the server is unreachable.
            Button(
                onClick = {
                    setTrackingState(context, TrackingRequestedPrefs.PREF_TRACKING_REQUESTED_KEY, false)
                    stopTrackingServiceCompat(context)
                    scope.launch {
                        try {
                            // A failed stop request is ignored, so the refresh below still runs.
                            // Only errors from familyDetails reach the catch block.
                            runCatching { graph.api.stopTracking(familyId) }

                            permissionRefreshTickState.intValue += 1

                            val updatedFamily = graph.api.familyDetails(familyId)
                            familyState.value = updatedFamily
                            loadingState.value = false
                            refreshingState.value = false
                            errorState.value = null
                            familyNameDraftState.value = updatedFamily.familyName
                            childrenState.value = updatedFamily.children
                        } catch (e: Exception) {
                            errorState.value = e.message ?: "Ошибка остановки передачи координат"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Стоп передачи координат") }
        }

        // Android 10 (Q) and later grant background location separately, and only after foreground
        // location, so the button appears only in that state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasForegroundPermission && !hasBackgroundPermission) {
            androidx.compose.material3.OutlinedButton(
                onClick = {
                    backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Выдать фоновую геолокацию")
            }
        }

        // Opens this app's system details page, where the user can change permissions that can no
        // longer be requested from the app.
        androidx.compose.material3.OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Открыть настройки Family Tracker")
        }

        Text(
            "Важно: переключатель включает серверное разрешение на передачу координат и запускает/останавливает отправку с этого устройства.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
