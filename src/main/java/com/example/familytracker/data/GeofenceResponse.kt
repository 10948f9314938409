package com.example.familytracker.data

/**
 * A family's place (geofence); allowedMemberIds are the members it applies to.
 */
data class GeofenceResponse(
    val id: Long,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
    val allowedMemberIds: List<Long>
) {
    fun toUpdateRequest(allowedMemberIds: List<Long> = this.allowedMemberIds): UpdateGeofenceRequest =
        UpdateGeofenceRequest(name, latitude, longitude, radiusMeters, allowedMemberIds)
}
