package com.example.familytracker.ui

/**
 * What FamilyMapScreen remembers about the camera between renders: the user's last finished camera
 * position, and which items it last focused (one key, or the whole selected set).
 */
internal class CameraMemory {
    var userZoom: Float = 14f
    var userAzimuth: Float = 0f
    var userTilt: Float = 0f
    var userHasMovedCamera: Boolean = false
    var lastSingleKey: String? = null
    var lastFocusedKeys: Set<String> = emptySet()
}
