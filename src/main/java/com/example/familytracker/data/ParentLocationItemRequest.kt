/*
 * Carries one location fix; coordinates and timestamp are required, the rest optional.
 */
package com.example.familytracker.data

data class ParentLocationItemRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String
)
