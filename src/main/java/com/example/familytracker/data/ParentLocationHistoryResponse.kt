/*
 * Describes a parent device and its owner along with one location reading, where every reading
 * field may be null.
 */
package com.example.familytracker.data

data class ParentLocationHistoryResponse(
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
    val recordedAt: String?
) {
    /**
     * Takes the first non-blank of displayName and nickname, else email; for example, displayName
     * " " and nickname "Mom" gives "Mom".
     */
    val shownName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: email
}
