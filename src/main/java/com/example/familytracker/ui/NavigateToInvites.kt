/*
 * No-argument callback that opens the invites route for the fixed family; for example, 7 gives
 * "invites/7".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToInvites(
    private val navController: NavHostController,
    private val familyId: Long
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate("invites/$familyId")
    }
}
