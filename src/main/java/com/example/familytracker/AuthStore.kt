/*
 * Keeps the access and refresh tokens in a private SharedPreferences file named auth_store, so
 * they outlive the process.
 */
package com.example.familytracker

import android.content.Context
import android.content.SharedPreferences

class AuthStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("auth_store", Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString("access_token", null)
    fun getRefreshToken(): String? = prefs.getString("refresh_token", null)

    /**
     * Both tokens go into one edit; apply() writes to disk asynchronously but updates the values
     * readers see at once.
     */
    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * A blank access token counts as logged out; the refresh token is never checked.
     */
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrBlank()
}
