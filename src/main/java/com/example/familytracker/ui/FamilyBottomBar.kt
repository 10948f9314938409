/*
 * Draws the bottom navigation bar with three tabs. Each tab is highlighted only when the selected
 * argument equals its key: "families", "map" or "roles". Any other value highlights none of them.
 * Each tap calls the matching callback, and the caller must update selected for the highlight to
 * move.
 */
package com.example.familytracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun FamilyBottomBar(
    selected: String,
    onFamilies: () -> Unit,
    onMap: () -> Unit,
    onRoles: () -> Unit,
    onInvites: () -> Unit,
) {
    // The bar has a white background and no tonal elevation, so it does not take on a tint from
    // the surface color.
    NavigationBar(containerColor = Color.White, contentColor = Color(0xFF111827), tonalElevation = 0.dp) {
        // Selected and unselected text share one dark color, so only the light-blue indicator
        // shows which tab is active.
        NavigationBarItem(
            selected = selected == "families",
            onClick = onFamilies,
            icon = { Icon(Icons.Rounded.Dashboard, null) },
            label = { Text("Группы", fontFamily = Inter, fontWeight = FontWeight.Bold) },
            colors = NavigationBarItemDefaults.colors(
                selectedTextColor = Color(0xFF111827),
                indicatorColor = Color(0xFFE3F2FD),
                unselectedTextColor = Color(0xFF111827),
            ),
        )
        // The icon has no content description, so the text label is what identifies this tab.
        NavigationBarItem(
            selected = selected == "map",
            onClick = onMap,
            icon = { Icon(Icons.Rounded.LocationOn, null) },
            label = { Text("Карта", fontFamily = Inter, fontWeight = FontWeight.Bold) },
            colors = NavigationBarItemDefaults.colors(
                selectedTextColor = Color(0xFF111827),
                indicatorColor = Color(0xFFE3F2FD),
                unselectedTextColor = Color(0xFF111827),
            ),
        )
        // This tab uses the same color set as the other two. A change to the palette has to be
        // made in all three items.
        NavigationBarItem(
            selected = selected == "roles",
            onClick = onRoles,
            icon = { Icon(Icons.Rounded.Person, null) },
            label = { Text("Роли", fontFamily = Inter, fontWeight = FontWeight.Bold) },
            colors = NavigationBarItemDefaults.colors(
                selectedTextColor = Color(0xFF111827),
                indicatorColor = Color(0xFFE3F2FD),
                unselectedTextColor = Color(0xFF111827),
            ),
        )
    }
}
