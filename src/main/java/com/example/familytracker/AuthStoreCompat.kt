/*
 * Extension that returns the AuthStore's stored access token, or null when none.
 */
package com.example.familytracker

fun AuthStore.currentAccessTokenCompat(): String? {
    return this.getAccessToken()
}
