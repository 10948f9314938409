// Plain stand-in for Yandex MapKit's map.MapObjectCollection (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Polyline

/**
 * Only lists objects and signals changes; MapKit's real collection draws them on the map.
 */
class MapObjectCollection internal constructor(private val changed: () -> Unit) {
    private val items = mutableListOf<MapObject>()

    internal val objects: List<MapObject>
        get() = items

    fun addPlacemark(): PlacemarkMapObject = add(PlacemarkMapObject(changed))

    fun addPolyline(polyline: Polyline): PolylineMapObject = add(PolylineMapObject(polyline, changed))

    fun remove(mapObject: MapObject) {
        if (items.remove(mapObject)) changed()
    }

    fun clear() {
        items.clear()
        changed()
    }

    private fun <T : MapObject> add(mapObject: T): T {
        items += mapObject
        changed()
        return mapObject
    }
}
