package com.example.familytracker.tracking

import android.content.Context

/**
 * Whether this phone shares the parent's location, and for which family. Kept in private
 * preferences, so it survives restarts.
 */
object ParentTrackingStore {
    private const val PREFS_NAME = "parent_tracking"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_FAMILY_ID = "family_id"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun familyId(context: Context): Long? =
        prefs(context).takeIf { it.contains(KEY_FAMILY_ID) }?.getLong(KEY_FAMILY_ID, 0L)

    fun setEnabled(context: Context, enabled: Boolean, familyId: Long?) {
        prefs(context).edit().apply {
            putBoolean(KEY_ENABLED, enabled)
            if (familyId != null) putLong(KEY_FAMILY_ID, familyId) else remove(KEY_FAMILY_ID)
        }.apply()
    }
}
