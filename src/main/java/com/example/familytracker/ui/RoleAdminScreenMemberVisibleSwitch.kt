/*
 * Handles a parent member's map-visibility switch. It first writes the new value to visibleOnMap
 * so the switch updates, then saves it through MapVisibilityStore.setParentVisible under this
 * family id and the member's memberId.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.familytracker.data.FamilyMemberResponse
import com.example.familytracker.data.MapVisibilityStore

internal class RoleAdminScreenMemberVisibleSwitch(
    private val context: Context,
    private val familyId: Long,
    private val member: FamilyMemberResponse,
    private val visibleOnMap: MutableState<Boolean?>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        visibleOnMap.value = checked
        MapVisibilityStore.setParentVisible(context, familyId, member.memberId, checked)
    }
}
