/*
 * Carries a child device's API token and its optional creation time.
 */
package com.example.familytracker.data

data class ChildDeviceTokenResponse(
    val childDeviceId: Long,
    val deviceApiToken: String,
    val deviceTokenCreatedAt: String?
)
