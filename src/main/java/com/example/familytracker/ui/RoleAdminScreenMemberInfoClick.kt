/*
 * Click handler that puts a pair into infoDialog, replacing any earlier value. The pair holds
 * roleTitle and roleDescription, both computed from the member's role.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableState
import com.example.familytracker.data.FamilyMemberResponse

private class RoleAdminScreenMemberInfoClick(
    private val member: FamilyMemberResponse,
    private val infoDialog: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        infoDialog.value = roleTitle(member.role) to roleDescription(member.role)
    }
}
