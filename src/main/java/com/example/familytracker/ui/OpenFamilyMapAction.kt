/*
 * Navigates to "familyMap/<id>" using the captured family id, so id 3 yields "familyMap/3".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenFamilyMapAction(
    private val navController: NavHostController,
    private val familyId: Long
) : () -> Unit {
    override fun invoke() {
        navController.navigate("familyMap/${familyId}")
    }
}
