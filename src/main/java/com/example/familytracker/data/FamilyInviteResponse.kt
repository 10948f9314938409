/*
 * Describes one family invitation: email, role, allowed permissions, acceptance flag, and expiry
 * and creation times held as strings.
 */
package com.example.familytracker.data

data class FamilyInviteResponse(
    val inviteId: Long,
    val familyId: Long,
    val email: String,
    val role: String,
    val allowedPermissions: Set<String>,
    val accepted: Boolean,
    val expiresAt: String,
    val createdAt: String,
    val familyDisplayName: String?,
    val inviterDisplayName: String?
)
