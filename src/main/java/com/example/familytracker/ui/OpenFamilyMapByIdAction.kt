/*
 * Navigates to familyMap/{id} as a callback, so id 5 opens familyMap/5.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenFamilyMapByIdAction(
    private val navController: NavHostController,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        navController.navigate("familyMap/$id")
    }
}
