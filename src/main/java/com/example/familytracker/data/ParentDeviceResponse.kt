/*
 * Holds one parent device entry for a family member, with device identity, active flags and
 * timestamps kept as strings.
 */
package com.example.familytracker.data

data class ParentDeviceResponse(
    val id: Long,
    val familyMemberId: Long,
    val userId: Long,
    val email: String,
    val nickname: String?,
    val displayName: String?,
    val role: String,
    val deviceUuid: String,
    val deviceName: String,
    val platform: String,
    val active: Boolean,
    val currentDevice: Boolean,
    val lastSeenAt: String?,
    val createdAt: String?
) {
    /**
     * Picks the first non-blank of displayName and nickname, else email; displayName " " with
     * nickname "Dad" yields "Dad".
     */
    val shownName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: email
}
