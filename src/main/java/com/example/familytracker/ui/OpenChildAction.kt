/*
 * Callback that opens a child device's route under the fixed family id.
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class OpenChildAction(
    private val navController: NavHostController,
    private val familyId: Long,
) : (Long) -> Unit {
    override fun invoke(childDeviceId: Long) {
        // For example, family 3 and device 7 give child/3/7.
        navController.navigate("child/$familyId/$childDeviceId")
    }
}
