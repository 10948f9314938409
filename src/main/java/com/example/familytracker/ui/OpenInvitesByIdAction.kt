/*
 * Turns a family id into navigation to invites/{id}, so id 5 opens invites/5.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenInvitesByIdAction(
    private val navController: NavHostController,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        navController.navigate("invites/$id")
    }
}
