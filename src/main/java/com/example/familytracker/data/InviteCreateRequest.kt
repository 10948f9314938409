package com.example.familytracker.data

/**
 * email is nullable, but createInvite always passes a non-null value.
 */
data class InviteCreateRequest(
    val email: String?,
    val role: String
)
