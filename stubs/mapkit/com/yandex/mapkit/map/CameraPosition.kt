// Plain stand-in for Yandex MapKit's map.CameraPosition (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)
