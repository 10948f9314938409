/*
 * No-argument callback that opens the map route for the fixed family; for example, 4 gives
 * "familyMap/4".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToFamilyMap(
    private val navController: NavHostController,
    private val familyId: Long
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate("familyMap/$familyId")
    }
}
