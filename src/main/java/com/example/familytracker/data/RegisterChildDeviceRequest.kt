/*
 * Request body tying a child device, by UUID and platform, to a family.
 */
package com.example.familytracker.data

data class RegisterChildDeviceRequest(
    val familyId: Long,
    val childName: String,
    val deviceUuid: String,
    val platform: String
)
