/*
 * Carries a family's id and name, one member's identity, role and permission set, two nullable
 * flags and a nullable geofence list.
 */
package com.example.familytracker.data

data class FamilyDetailsResponse(
    val id: Long,
    val name: String,
    val myMemberId: Long,
    val myEmail: String?,
    val myNickname: String?,
    val myDisplayName: String?,
    val myRole: String,
    val myPermissions: Set<String>,
    val parentLocationSharingEnabled: Boolean?,
    val receivePushAlerts: Boolean?,
    val geofences: List<GeofenceResponse>?
)
