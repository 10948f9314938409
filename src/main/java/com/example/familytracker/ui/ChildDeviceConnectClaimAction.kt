/*
 * Pairs this device with a child record: it checks the entered pairing code, claims it through the
 * repository, stores the returned credentials, then copies them into Compose state the screen
 * observes. It also tracks progress and errors in that state. The loading flag is always cleared
 * at the end, on success and on failure.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.familytracker.AppGraph

/**
 * Every constructor argument except graph is screen state that this action both reads and writes,
 * so the screen sees the results as soon as invoke updates them.
 */
internal class ChildDeviceConnectClaimAction(
    private val graph: AppGraph,
    private val pairCode: MutableState<String>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val savedToken: MutableState<String>,
    private val linkedName: MutableState<String>,
    private val linkedDeviceId: MutableState<Long>,
    private val linkedFamilyId: MutableState<Long>,
    private val permissionRefreshKey: MutableIntState,
) {
    suspend operator fun invoke() {
        try {
            // A code of any length other than six stops here, before the loading flag is set. For
            // example, a five-character code never reaches the repository, and the finally block
            // still sets loading to false.
            if (pairCode.value.length != 6) {
                error.value = "Введите 6 цифр"
                return
            }
            loading.value = true
            error.value = null
            val claimed = graph.repository.claimChildDevicePairCode(pairCode.value)
            // Credentials are persisted before any screen state changes. If this save throws, the
            // catch runs and the linked fields keep their old values.
            graph.childDeviceTokenStore.save(
                claimed.deviceApiToken,
                claimed.childDeviceId,
                claimed.familyId,
                claimed.childName,
                claimed.settingsPin,
            )
            // A fresh pairing starts with tracking not requested and no runtime diagnostics
            // carried over.
            graph.childDeviceTokenStore.setTrackingRequested(false)
            graph.childDeviceTokenStore.clearRuntimeDiagnostics()
            savedToken.value = claimed.deviceApiToken
            linkedName.value = claimed.childName
            linkedDeviceId.value = claimed.childDeviceId
            linkedFamilyId.value = claimed.familyId
            pairCode.value = ""
            // The key only has to change value (for example 0 to 1) so that anything keyed on it
            // runs again.
            permissionRefreshKey.intValue += 1
        } catch (t: Throwable) {
            // The error shown is the thrown message itself, or the fixed fallback text when the
            // message is null.
            error.value = t.message ?: "Не удалось подключить устройство"
        } finally {
            loading.value = false
        }
    }
}
