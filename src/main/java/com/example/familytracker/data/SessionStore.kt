/*
 * Holds the session tokens for the whole process; @Volatile makes a write from one thread visible
 * to other threads.
 */
package com.example.familytracker.data

object SessionStore {
    @Volatile
    var accessToken: String? = null

    @Volatile
    var refreshToken: String? = null

    fun clear() {
        accessToken = null
        refreshToken = null
    }
}
