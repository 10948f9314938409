/*
 * Request body registering a named parent device with a family by its UUID.
 */
package com.example.familytracker.data

data class RegisterParentDeviceRequest(
    val familyId: Long,
    val deviceUuid: String,
    val deviceName: String,
    val platform: String
)
