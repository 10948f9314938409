/*
 * Opens the same invites route as the family-bound variant, but takes the id on each call, so one
 * instance serves any id.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToInvitesById(
    private val navController: NavHostController
) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        navController.navigate("invites/$id")
    }
}
