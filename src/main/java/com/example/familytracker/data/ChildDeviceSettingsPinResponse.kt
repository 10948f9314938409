/*
 * Holds the settings PIN for one child device; the PIN may be absent.
 */
package com.example.familytracker.data

data class ChildDeviceSettingsPinResponse(
    val childDeviceId: Long,
    val settingsPin: String?
)
