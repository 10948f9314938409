/*
 * Navigates to a parent device's route screen; for example, familyId 2 and device 8 give
 * "parent-route/2/8".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

class ParentRouteNavigation(
    private val navController: NavHostController,
    private val familyId: Long
) : (Long) -> Unit {
    override fun invoke(parentDeviceId: Long) {
        navController.navigate("parent-route/$familyId/$parentDeviceId")
    }
}
