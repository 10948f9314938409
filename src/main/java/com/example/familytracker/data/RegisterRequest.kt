package com.example.familytracker.data

/**
 * displayName may be left out; members are then shown by nickname or email.
 */
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String? = null
)
