/*
 * Holds a child device's pairing code with optional expiry and next-refresh times.
 */
package com.example.familytracker.data

data class ChildDevicePairCodeResponse(
    val childDeviceId: Long,
    val pairCode: String,
    val expiresAt: String?,
    val nextRefreshAt: String?
)
