package com.example.familytracker.data

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * Identifies this handset to the backend. The UUID is made once per install and kept in private
 * preferences, so it survives restarts but not a reinstall.
 */
object DeviceIdentity {
    private const val PREFS_NAME = "device_identity"
    private const val KEY_DEVICE_UUID = "device_uuid"

    @Synchronized
    fun currentDeviceUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_UUID, it).apply() }
    }

    fun currentDeviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun currentPlatform(): String = "ANDROID"
}
