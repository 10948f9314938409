/*
 * No-argument callback that navigates to the family route for the id fixed at construction; for
 * example, 2 gives "family/2".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToFamily(
    private val navController: NavHostController,
    private val familyId: Long
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate("family/$familyId")
    }
}
