/*
 * Handles a child's map-visibility switch. It first writes the new value to visibleOnMap so the
 * switch reflects it, then saves the choice through MapVisibilityStore under this family id and
 * child id.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.MapVisibilityStore

internal class RoleAdminScreenChildVisibleSwitch(
    private val context: Context,
    private val familyId: Long,
    private val child: ChildDeviceResponse,
    private val visibleOnMap: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        visibleOnMap.value = checked
        MapVisibilityStore.setChildVisible(context, familyId, child.id, checked)
    }
}
