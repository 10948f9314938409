/*
 * Swaps the stored refresh token for a new token pair on the calling thread, blocking until the
 * call finishes, and saves the pair to both AuthStore and SessionStore. Network errors reach the
 * caller; any other failure ends the session through SessionManager.
 */
package com.example.familytracker.auth

import com.example.familytracker.AuthStore
import com.example.familytracker.data.RefreshTokenRequest
import com.example.familytracker.data.SessionStore
import kotlinx.coroutines.runBlocking
import java.io.IOException

class RefreshTokenRepository(
    private val authStore: AuthStore,
    private val api: TokenRefreshApi
) {
    /**
     * Only one thread per instance refreshes at a time; a waiting caller then reads the refresh
     * token the first one saved.
     */
    @Synchronized
    fun refreshBlocking(): String? = runBlocking {
        // With no stored refresh token this returns null without a network call.
        val refreshToken = authStore.getRefreshToken() ?: return@runBlocking null

        try {
            val response = api.refresh(
                RefreshTokenRequest(refreshToken = refreshToken)
            )

            authStore.saveTokens(
                accessToken = response.accessToken,
                refreshToken = response.refreshToken
            )

            SessionStore.accessToken = response.accessToken
            SessionStore.refreshToken = response.refreshToken

            response.accessToken
        } catch (e: IOException) {
            // A network failure says nothing of the refresh token, so the session stays.
            throw e
        } catch (e: Throwable) {
            // Non-IO failures, such as an HTTP error response, clear both stores and force logout,
            // and the caller gets null.
            authStore.clear()
            SessionStore.clear()
            SessionManager.forceLogout("Сессия истекла. Войдите снова.")
            null
        }
    }
}
