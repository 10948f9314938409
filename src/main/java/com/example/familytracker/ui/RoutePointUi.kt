/*
 * Holds one route point for display, where accuracy, battery and timestamp may be absent.
 */
package com.example.familytracker.ui

internal data class RoutePointUi(
    val index: Int,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double?,
    val batteryLevel: Int?,
    val recordedAt: String?
)
