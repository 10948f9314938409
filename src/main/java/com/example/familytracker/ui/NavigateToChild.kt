/*
 * Callback bound to one family that opens a child device route; for example, family 3 and device 8
 * give "child/3/8".
 */
package com.example.familytracker.ui

import androidx.navigation.NavHostController

internal class NavigateToChild(
    private val navController: NavHostController,
    private val familyId: Long
) : Function1<Long, Unit> {
    override fun invoke(childDeviceId: Long) {
        navController.navigate("child/$familyId/$childDeviceId")
    }
}
