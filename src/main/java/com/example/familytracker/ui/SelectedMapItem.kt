/*
 * Describes a chosen map item with its MapKit point and online flag. Either device id may be null,
 * and both default to null.
 */
package com.example.familytracker.ui

import com.yandex.mapkit.geometry.Point

internal data class SelectedMapItem(
    val key: String,
    val title: String,
    val point: Point,
    val type: String,
    val isOnline: Boolean,
    val childDeviceId: Long? = null,
    val parentDeviceId: Long? = null
)
