/*
 * Holds a child device's latest position, battery and timestamps, and each reading is nullable.
 */
package com.example.familytracker.data

data class LastKnownLocationResponse(
    val childDeviceId: Long,
    val childName: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?,
    val updatedAt: String?
)
