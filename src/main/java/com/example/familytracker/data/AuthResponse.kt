package com.example.familytracker.data

data class AuthResponse(
    val accessToken: String,
    val refreshToken: String
)
