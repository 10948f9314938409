/*
 * Bridges the scaffold's content slot to ParentRouteScreen by holding the family and parent device
 * ids and applying the scaffold's inner padding as the screen's modifier.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ParentRouteContent(
    private val familyId: Long,
    private val parentDeviceId: Long
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        ParentRouteScreen(familyId = familyId, parentDeviceId = parentDeviceId, modifier = Modifier.padding(padding))
    }
}
