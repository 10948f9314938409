/*
 * Callback that navigates to the add-child route for the id it receives; for example, 5 gives
 * "add-child/5".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToAddChild(
    private val navController: NavHostController
) : Function1<Long, Unit> {
    override fun invoke(id: Long) {
        navController.navigate("add-child/$id")
    }
}
