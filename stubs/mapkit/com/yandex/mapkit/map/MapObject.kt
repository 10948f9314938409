// Plain stand-in for Yandex MapKit's map.MapObject (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

abstract class MapObject internal constructor(internal val changed: () -> Unit) {
    var userData: Any? = null

    /**
     * Held strongly here, unlike real MapKit, which keeps tap listeners by weak reference.
     */
    internal val tapListeners = mutableListOf<MapObjectTapListener>()

    fun addTapListener(tapListener: MapObjectTapListener) {
        tapListeners += tapListener
    }
}
