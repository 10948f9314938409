/*
 * One child device's map entry with active and tracking flags; coordinates, accuracy, battery and
 * timestamps may each be null.
 */
package com.example.familytracker.data

data class FamilyMapChildItemResponse(
    val childDeviceId: Long,
    val childName: String,
    val active: Boolean,
    val trackingEnabled: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?,
    val updatedAt: String?
)
