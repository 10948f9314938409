/*
 * Holds app-wide login state and a pending auth message as read-only StateFlows for observers,
 * changed only through these methods.
 */
package com.example.familytracker.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SessionManager {
    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn

    private val _authMessage = MutableStateFlow<String?>(null)
    val authMessage: StateFlow<String?> = _authMessage

    fun initialize(isLoggedIn: Boolean) {
        _loggedIn.value = isLoggedIn
    }

    /**
     * Logging in clears any pending message; logging out keeps it.
     */
    fun setLoggedIn(value: Boolean) {
        _loggedIn.value = value
        if (value) {
            _authMessage.value = null
        }
    }

    /**
     * The message is set before loggedIn turns false, so observers reacting to logout already see
     * it.
     */
    fun forceLogout(message: String = "Сессия истекла. Войдите снова.") {
        _authMessage.value = message
        _loggedIn.value = false
    }

    fun clearMessage() {
        _authMessage.value = null
    }
}
