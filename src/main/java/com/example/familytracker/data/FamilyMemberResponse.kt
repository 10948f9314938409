/*
 * Describes one family member with contact details, role, permission set, optional sharing and
 * alert settings, and allowed geofence IDs.
 */
package com.example.familytracker.data

data class FamilyMemberResponse(
    val memberId: Long,
    val userId: Long,
    val email: String,
    val phone: String?,
    val verified: Boolean,
    val nickname: String?,
    val displayName: String?,
    val role: String,
    val permissions: Set<String>,
    val parentLocationSharingEnabled: Boolean?,
    val receivePushAlerts: Boolean?,
    val allowedGeofenceIds: List<Long>
) {
    /**
     * Uses the same blank-skipping order as the parent map entry: displayName, then nickname, then
     * the non-null email.
     */
    val shownName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: nickname?.takeIf { it.isNotBlank() }
            ?: email
}
