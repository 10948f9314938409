// Plain stand-in for Yandex MapKit's geometry.Polyline (the real renderer with native libraries can't load here).
package com.yandex.mapkit.geometry

class Polyline(val points: List<Point>)
