/*
 * Holds one parent device entry from a family map snapshot, pairing member identity with device
 * details and nullable location, battery and timestamp fields.
 */
package com.example.familytracker.data

data class FamilyMapParentItemResponse(
    val parentDeviceId: Long,
    val familyMemberId: Long,
    val userId: Long,
    val email: String,
    val nickname: String?,
    val displayName: String?,
    val role: String,
    val deviceUuid: String,
    val deviceName: String,
    val platform: String,
    val active: Boolean?,
    val parentLocationSharingEnabled: Boolean?,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?,
    val updatedAt: String?
) {
    /**
     * Falls back from displayName to nickname to email, skipping null or blank values; e.g.
     * displayName " " with nickname "Mom" yields "Mom".
     */
    val shownName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: email
}
