package com.example.familytracker.ui

import androidx.navigation.NavHostController

class ChildRouteNavigation(
    private val navController: NavHostController,
    private val familyId: Long
) : (Long) -> Unit {
    override fun invoke(childId: Long) {
        // For example, familyId 3 and childId 7 navigate to "child-route/3/7".
        navController.navigate("child-route/$familyId/$childId")
    }
}
