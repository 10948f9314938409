// Plain stand-in for Yandex MapKit's map.InputListener (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

interface InputListener {
    fun onMapTap(map: Map, point: Point)

    fun onMapLongTap(map: Map, point: Point)
}
