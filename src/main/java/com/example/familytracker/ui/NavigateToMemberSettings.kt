/*
 * Callback bound to one family that opens a member's settings; for example, family 3 and member 9
 * give "member-settings/3/9".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToMemberSettings(
    private val navController: NavHostController,
    private val familyId: Long
) : Function1<Long, Unit> {
    override fun invoke(memberId: Long) {
        navController.navigate("member-settings/$familyId/$memberId")
    }
}
