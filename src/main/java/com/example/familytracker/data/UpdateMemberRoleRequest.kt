/*
 * Request body carrying a member's new role as a plain string.
 */
package com.example.familytracker.data

data class UpdateMemberRoleRequest(
    val role: String
)
