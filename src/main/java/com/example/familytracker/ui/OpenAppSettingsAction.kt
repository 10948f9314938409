/*
 * Callback that passes the given context to the permission helper to open this app's system
 * settings screen.
 */
package com.example.familytracker.ui

import android.content.Context
import com.example.familytracker.location.AndroidLocationPermissionHelper

internal class OpenAppSettingsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        AndroidLocationPermissionHelper.openAppSettings(context)
    }
}
