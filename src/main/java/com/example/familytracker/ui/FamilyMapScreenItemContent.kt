/*
 * Lays out one row per selectable map item: a filter chip labelled with the item's title, and a
 * route button. The chip shows as selected while the item's key is in the shared selectedKeys
 * list. Its click passes that key, with context, family id and camera memory, to toggleSelection.
 * The button picks a child or parent route callback from the item's device ids. Each callback is a
 * small class implementing a function type, built anew for each item.
 */
package com.example.familytracker.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every chip click built here gets the same selectedKeys list, so a toggle on one item is seen by
 * every chip's selected check.
 */
internal class FamilyMapScreenItemContent(
    private val selectableItems: List<SelectedMapItem>,
    private val selectedKeys: SnapshotStateList<String>,
    private val context: Context,
    private val familyId: Long,
    private val cameraMemory: CameraMemory,
    private val onOpenChildRoute: (Long) -> Unit,
    private val onOpenParentRoute: (Long) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            selectableItems.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FilterChip(
                        selected = selectedKeys.contains(item.key),
                        onClick = FamilyMapScreenChipClick(
                            item = item,
                            selectedKeys = selectedKeys,
                            context = context,
                            familyId = familyId,
                            cameraMemory = cameraMemory
                        ),
                        label = FamilyMapScreenChipLabel(
                            item = item
                        ),
                        modifier = Modifier.weight(1f)
                    )
                    Button(
                        onClick = FamilyMapScreenEditClick(
                            item = item,
                            onOpenChildRoute = onOpenChildRoute,
                            onOpenParentRoute = onOpenParentRoute
                        )
                    ) {
                        FamilyMapScreenButtonContent()
                    }
                }
            }
        }
    }
}

/**
 * Shows or hides the item on the map, as the map screen's own list does.
 */
internal class FamilyMapScreenChipClick(
    private val item: SelectedMapItem,
    private val selectedKeys: SnapshotStateList<String>,
    private val context: Context,
    private val familyId: Long,
    private val cameraMemory: CameraMemory
) : () -> Unit {
    override fun invoke() {
        // Only the key is passed, matching the String keys that selectedKeys holds and that the
        // chip checks.
        toggleSelection(selectedKeys, context, familyId, item.key, cameraMemory)
    }
}

internal class FamilyMapScreenChipLabel(
    private val item: SelectedMapItem
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(item.title)
    }
}

/**
 * Opens the child's or the parent device's route, whichever id the item carries.
 */
internal class FamilyMapScreenEditClick(
    private val item: SelectedMapItem,
    private val onOpenChildRoute: (Long) -> Unit,
    private val onOpenParentRoute: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        // let returns Unit, which is non-null, so the elvis branch runs only when childDeviceId is
        // null. For example, child 5 and parent 9 opens only the child route with 5, and with both
        // ids null nothing opens.
        item.childDeviceId?.let(onOpenChildRoute) ?: item.parentDeviceId?.let(onOpenParentRoute)
    }
}

@Composable
internal fun FamilyMapScreenButtonContent() {
    // The label text is fixed and the same for every item's button.
    Text("Маршрут")
}
