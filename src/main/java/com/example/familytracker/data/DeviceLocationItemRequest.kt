package com.example.familytracker.data

/**
 * Same fields as ParentLocationItemRequest, sent by a child device under its device token.
 */
data class DeviceLocationItemRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String
)
