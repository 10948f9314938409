package com.example.familytracker.data

data class VerifyDeviceSettingsPinRequest(
    val pin: String
)
