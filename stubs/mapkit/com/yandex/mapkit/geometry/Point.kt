// Plain stand-in for Yandex MapKit's geometry.Point (the real renderer with native libraries can't load here).
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double)
