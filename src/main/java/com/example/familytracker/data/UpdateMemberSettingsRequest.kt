package com.example.familytracker.data

/**
 * A null setting is left unchanged.
 */
data class UpdateMemberSettingsRequest(
    val parentLocationSharingEnabled: Boolean?,
    val receivePushAlerts: Boolean?
)
