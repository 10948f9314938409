package com.example.familytracker.data

data class ClaimChildDevicePairCodeRequest(
    val code: String
)
