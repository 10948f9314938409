/*
 * Turns a family id into navigation to roles/{id}, so id 5 opens roles/5.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenRolesByIdAction(
    private val navController: NavHostController,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        navController.navigate("roles/$id")
    }
}
