package com.example.familytracker.ui

import androidx.navigation.NavHostController

class ChildRouteNavigation(
    private val navController: NavHostController,
    private val familyId: Long
) : (Long) -> Unit {
    override fun invoke(childDeviceId: Long) {
        // For example, familyId 3 and childDeviceId 7 navigate to "child-route/3/7".
        navController.navigate("child-route/$familyId/$childDeviceId")
    }
}
