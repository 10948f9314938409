// Plain stand-in for Yandex MapKit's map.MapObjectTapListener (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}
