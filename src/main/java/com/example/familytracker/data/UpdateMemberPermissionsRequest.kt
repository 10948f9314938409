/*
 * Request body holding a member's allowed permission names as a set, so duplicates collapse.
 */
package com.example.familytracker.data

data class UpdateMemberPermissionsRequest(
    val allowedPermissions: Set<String>
)
