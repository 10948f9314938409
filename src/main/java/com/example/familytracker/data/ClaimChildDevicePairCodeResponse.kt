/*
 * Carries the token, ids, child name and optional PIN from claiming a pairing code.
 */
package com.example.familytracker.data

data class ClaimChildDevicePairCodeResponse(
    val deviceApiToken: String,
    val childDeviceId: Long,
    val familyId: Long,
    val childName: String,
    val settingsPin: String?
)
