package com.example.familytracker.data

data class VerifyDeviceSettingsPinResponse(
    val valid: Boolean
)
