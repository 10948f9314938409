package com.example.familytracker.data

data class RefreshTokenRequest(
    val refreshToken: String
)
