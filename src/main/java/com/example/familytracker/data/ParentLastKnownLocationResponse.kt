/*
 * Carries a parent device's latest reported position; coordinates, accuracy, battery and times are
 * all nullable, so an entry may have no fix.
 */
package com.example.familytracker.data

data class ParentLastKnownLocationResponse(
    val parentDeviceId: Long,
    val familyMemberId: Long,
    val email: String,
    val nickname: String?,
    val displayName: String?,
    val deviceUuid: String,
    val deviceName: String,
    val platform: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?,
    val updatedAt: String?
) {
    /**
     * Falls back from displayName to nickname to email, skipping blank names, so email is returned
     * even if blank.
     */
    val shownName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: email
}
