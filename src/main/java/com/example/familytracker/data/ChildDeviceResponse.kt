/*
 * Describes one child device: its family, tracking switch and who disabled it, device API token,
 * pairing code and settings PIN.
 */
package com.example.familytracker.data

/**
 * Timestamp fields are kept as raw strings.
 */
data class ChildDeviceResponse(
    val id: Long,
    val familyId: Long?,
    val childName: String,
    val deviceUuid: String,
    val platform: String,
    val active: Boolean,
    val trackingEnabled: Boolean,
    val trackingDisabledByMemberId: Long?,
    val trackingDisabledAt: String?,

    val deviceApiToken: String?,
    val deviceTokenCreatedAt: String?,

    val pairCode: String?,
    val pairCodeExpiresAt: String?,
    val pairCodeNextRefreshAt: String?,
    val settingsPin: String?
)
