package com.example.familytracker.data

/**
 * email is nullable: an invite without an address is sent as null.
 */
data class InviteCreateRequest(
    val email: String?,
    val role: String
)
