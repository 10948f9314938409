/*
 * Bridges the scaffold's content slot to ChildRouteScreen by holding the family and child device
 * ids and turning the scaffold's inner padding into a padding modifier for the screen.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ChildRouteContent(
    private val familyId: Long,
    private val childDeviceId: Long
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        ChildRouteScreen(familyId = familyId, childDeviceId = childDeviceId, modifier = Modifier.padding(padding))
    }
}
