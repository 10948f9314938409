/*
 * Describes a created family invite: email, token, role, allowed permissions, expiry and optional
 * display names.
 */
package com.example.familytracker.data

data class CreateFamilyInviteResponse(
    val inviteId: Long,
    val email: String,
    val token: String,
    val role: String,
    val allowedPermissions: Set<String>,
    val expiresAt: String,
    val familyDisplayName: String?,
    val inviterDisplayName: String?
)
