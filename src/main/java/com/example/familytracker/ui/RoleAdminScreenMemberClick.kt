/*
 * Click handler that passes the captured member's memberId, not any other id, to onOpenMember.
 */
package com.example.familytracker.ui

import com.example.familytracker.data.FamilyMemberResponse

internal class RoleAdminScreenMemberClick(
    private val onOpenMember: (Long) -> Unit,
    private val member: FamilyMemberResponse,
) : () -> Unit {
    override fun invoke() {
        onOpenMember(member.memberId)
    }
}
