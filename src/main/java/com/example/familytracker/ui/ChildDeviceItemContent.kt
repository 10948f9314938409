/*
 * Draws one child-device row in a lazy list: the child's name, a fixed label, and a switch that
 * shows or hides that child on the map. The class holds the list, the open callback, the context
 * and the family id, and invoke runs once per row index. Switch state starts from
 * MapVisibilityStore for this family and device, and each toggle writes back to it.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.MapVisibilityStore

class ChildDeviceItemContent(
    private val items: List<ChildDeviceResponse>,
    private val onOpenChild: (ChildDeviceResponse) -> Unit,
    private val context: Context,
    private val familyId: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
        val device = items[index]
        // Keying on device.id rebuilds the state when a different device takes this index, so the
        // switch never keeps the previous device's value.
        val visible = remember(device.id) {
            mutableStateOf(MapVisibilityStore.isChildVisible(context, familyId, device.id))
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onOpenChild(device) }
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(device.childName, style = MaterialTheme.typography.titleSmall)
            Text("Устройство ребёнка")

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Показывать на карте")
                Switch(
                    checked = visible.value,
                    onCheckedChange = { checked ->
                        visible.value = checked
                        MapVisibilityStore.setChildVisible(context, familyId, device.id, checked)
                    }
                )
            }
        }

        // Drawn after every row, including the last.
        HorizontalDivider()
    }
}
