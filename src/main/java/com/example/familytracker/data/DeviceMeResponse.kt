package com.example.familytracker.data

/**
 * The child device that the device token in the Authorization header belongs to.
 */
data class DeviceMeResponse(
    val childDeviceId: Long,
    val familyId: Long,
    val childName: String,
    val active: Boolean,
    val trackingEnabled: Boolean
)
