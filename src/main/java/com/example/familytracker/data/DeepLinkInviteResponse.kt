package com.example.familytracker.data

/**
 * Reply of the invite preview by token; valid is false once the invite is used, declined or
 * expired.
 */
data class DeepLinkInviteResponse(
    val familyId: Long,
    val familyDisplayName: String?,
    val inviterDisplayName: String?,
    val role: String,
    val email: String,
    val valid: Boolean,
    val expiresAt: String,
    val permissions: Set<String>
)
