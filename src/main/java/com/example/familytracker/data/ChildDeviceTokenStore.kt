/*
 * Persists a child device's pairing credentials, a tracking-request flag and the outcome of the
 * latest location upload in a private SharedPreferences file. save writes all identity fields in
 * one edit, and the getters read them back, turning missing or non-positive ids into null.
 * isLinked builds on this and needs both a non-blank token and a positive device id.
 * markLocationSent and markLocationError record the result of each upload, and a successful send
 * removes any earlier error. clear wipes every key, including the tracking flag.
 */
package com.example.familytracker.data

import android.content.Context

class ChildDeviceTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("child_device_token_store", Context.MODE_PRIVATE)

    /**
     * Passing a null settingsPin removes any stored PIN, because SharedPreferences treats
     * putString with null as a removal; apply writes to disk asynchronously.
     */
    fun save(token: String, childDeviceId: Long, familyId: Long, childName: String, settingsPin: String? = null) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_CHILD_DEVICE_ID, childDeviceId)
            .putLong(KEY_FAMILY_ID, familyId)
            .putString(KEY_CHILD_NAME, childName)
            .putString(KEY_SETTINGS_PIN, settingsPin)
            .apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * A stored 0 reads the same as an unset id, so an id of 0 or below is reported as null.
     */
    fun getChildDeviceId(): Long? = prefs.getLong(KEY_CHILD_DEVICE_ID, 0L).takeIf { it > 0L }
    fun getFamilyId(): Long? = prefs.getLong(KEY_FAMILY_ID, 0L).takeIf { it > 0L }
    fun getChildName(): String? = prefs.getString(KEY_CHILD_NAME, null)
    fun getSettingsPin(): String? = prefs.getString(KEY_SETTINGS_PIN, null)

    fun isLinked(): Boolean = !getToken().isNullOrBlank() && getChildDeviceId() != null

    fun setTrackingRequested(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TRACKING_REQUESTED, enabled).apply()
    }

    fun isTrackingRequested(): Boolean = prefs.getBoolean(KEY_TRACKING_REQUESTED, false)

    fun markLocationSent(sentAtMs: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putLong(KEY_LAST_LOCATION_SENT_AT_MS, sentAtMs)
            .remove(KEY_LAST_LOCATION_ERROR)
            .apply()
    }

    fun markLocationError(message: String?) {
        prefs.edit()
            .putString(KEY_LAST_LOCATION_ERROR, message.orEmpty().take(500))
            .apply()
    }

    fun getLastLocationSentAtMs(): Long? = prefs.getLong(KEY_LAST_LOCATION_SENT_AT_MS, 0L).takeIf { it > 0L }
    fun getLastLocationError(): String? = prefs.getString(KEY_LAST_LOCATION_ERROR, null)?.takeIf { it.isNotBlank() }

    /**
     * Unlike clear, this drops only the upload diagnostics and keeps the credentials and tracking
     * flag.
     */
    fun clearRuntimeDiagnostics() {
        prefs.edit()
            .remove(KEY_LAST_LOCATION_SENT_AT_MS)
            .remove(KEY_LAST_LOCATION_ERROR)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "device_api_token"
        const val KEY_CHILD_DEVICE_ID = "child_device_id"
        const val KEY_FAMILY_ID = "family_id"
        const val KEY_CHILD_NAME = "child_name"
        const val KEY_SETTINGS_PIN = "settings_pin"
        const val KEY_TRACKING_REQUESTED = "tracking_requested"
        const val KEY_LAST_LOCATION_SENT_AT_MS = "last_location_sent_at_ms"
        const val KEY_LAST_LOCATION_ERROR = "last_location_error"
    }
}
