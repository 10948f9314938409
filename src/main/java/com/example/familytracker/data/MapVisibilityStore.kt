/*
 * Stores per-family on/off flags for parents, child devices and map items in one private
 * SharedPreferences file, so the choices survive app restarts. Each getter and setter pair builds
 * its key through a private helper from the family id, a kind segment and the member, device or
 * item identifier, so a setter and its getter with the same arguments always reach the same entry.
 * Every read defaults to true, so anything never set counts as visible or selected.
 */
package com.example.familytracker.data

import android.content.Context

object MapVisibilityStore {
    private const val PREFS_NAME = "map_visibility_store"

    /**
     * Returns true when nothing is stored for this family and member, so a parent is shown until
     * setParentVisible is called with false.
     */
    fun isParentVisible(context: Context, familyId: Long, memberId: Long): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(parentKey(familyId, memberId), true)
    }

    fun setParentVisible(
        context: Context,
        familyId: Long,
        memberId: Long,
        visible: Boolean
    ) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isParentVisible call right after this already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(parentKey(familyId, memberId), visible)
            .apply()
    }

    fun isChildVisible(context: Context, familyId: Long, childDeviceId: Long): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(childKey(familyId, childDeviceId), true)
    }

    fun setChildVisible(
        context: Context,
        familyId: Long,
        childDeviceId: Long,
        visible: Boolean
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(childKey(familyId, childDeviceId), visible)
            .apply()
    }

    /**
     * itemKey goes into the preference key unchanged, so a caller must pass the same string when
     * reading as when writing.
     */
    fun isMapItemSelected(context: Context, familyId: Long, itemKey: String): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(selectedKey(familyId, itemKey), true)
    }

    fun setMapItemSelected(
        context: Context,
        familyId: Long,
        itemKey: String,
        selected: Boolean
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(selectedKey(familyId, itemKey), selected)
            .apply()
    }

    /**
     * For example, family 7 with item key "home" gives "family_7_selected_home".
     */
    private fun selectedKey(familyId: Long, itemKey: String): String {
        return "family_${familyId}_selected_$itemKey"
    }

    private fun parentKey(familyId: Long, memberId: Long): String {
        // For example, family 7 with member 3 gives "family_7_parent_3".
        return "family_${familyId}_parent_$memberId"
    }

    /**
     * The "child" segment keeps a child device and a parent member with the same numeric id in one
     * family on separate entries.
     */
    private fun childKey(familyId: Long, childDeviceId: Long): String {
        return "family_${familyId}_child_$childDeviceId"
    }
}
