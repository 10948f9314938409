/*
 * Navigates to the roles route for the captured family, building "roles/<id>", so id 12 gives
 * "roles/12".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenRolesAction(
    private val navController: NavHostController,
    private val familyId: Long
) : () -> Unit {
    override fun invoke() {
        navController.navigate("roles/${familyId}")
    }
}
