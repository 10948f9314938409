/*
 * Keys member rows as "member-" plus memberId, so memberId 3 gives "member-3", kept apart from
 * "child-3".
 */
package com.example.familytracker.ui

import com.example.familytracker.data.FamilyMemberResponse

internal object RoleAdminScreenMemberKey : (FamilyMemberResponse) -> String {
    override fun invoke(member: FamilyMemberResponse): String = "member-${member.memberId}"
}
