/*
 * Callback that requests the background location permission through an activity result launcher
 * whose result is a granted flag.
 */
package com.example.familytracker.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import com.example.familytracker.location.AndroidLocationPermissionHelper

internal class OpenBackgroundPermissionAction(
    private val backgroundPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() {
        // When the helper returns no permission name, nothing is launched.
        AndroidLocationPermissionHelper.backgroundPermission()?.let(backgroundPermissionLauncher::launch)
    }
}
