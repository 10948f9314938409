package com.example.familytracker.data

data class LoginRequest(
    val email: String,
    val password: String
)
