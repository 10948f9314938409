package com.example.familytracker.data

data class UpdateGeofenceRequest(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double,
    val allowedMemberIds: List<Long>
)
