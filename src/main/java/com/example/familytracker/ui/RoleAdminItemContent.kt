/*
 * Renders one row of a lazy list of family members on the role administration screen. The row
 * shows the member's name, their role with an info button, and a map-visibility switch. Tapping
 * the row hands the member to onOpenMember. The switch reads and writes the member's visibility
 * for this family through MapVisibilityStore.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.data.FamilyMemberResponse
import com.example.familytracker.data.MapVisibilityStore

/**
 * Acts as the lazy-list item lambda, keeping the list, callbacks, context and family id as fields;
 * items must hold FamilyMemberResponse at every index it is asked to draw.
 */
private class RoleAdminItemContent(
    private val items: List<Any>,
    private val onOpenMember: (FamilyMemberResponse) -> Unit,
    private val infoDialog: MutableState<String?>,
    private val context: Context,
    private val familyId: Long
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is anything else.
        val member = items[index] as FamilyMemberResponse
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenMember(member) }
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = member.shownName, style = MaterialTheme.typography.titleSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Роль: ${roleTitle(member.role)}")
                // Stores the raw role rather than the roleTitle text.
                InfoCircleButton(onClick = {
                    infoDialog.value = member.role
                })
            }
            // Keyed by memberId, so a slot reused for another member reads that member's stored
            // visibility instead of keeping the previous switch state.
            val visibleOnMap = remember(member.memberId) {
                mutableStateOf(MapVisibilityStore.isParentVisible(context, familyId, member.memberId))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Показывать на карте")
                // The local state changes first so the switch moves at once, then the choice is
                // saved under this family and member.
                Switch(
                    checked = visibleOnMap.value,
                    onCheckedChange = { checked ->
                        visibleOnMap.value = checked
                        MapVisibilityStore.setParentVisible(context, familyId, member.memberId, checked)
                    }
                )
            }
        }
        // Sits outside the clickable Column, so the divider is not part of the tap target.
        HorizontalDivider()
    }
}
