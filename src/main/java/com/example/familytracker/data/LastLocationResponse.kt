/*
 * Holds the same fields as LastKnownLocationResponse minus updatedAt, and getLocationHistory
 * returns a list of them.
 */
package com.example.familytracker.data

data class LastLocationResponse(
    val childDeviceId: Long,
    val childName: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?
)
