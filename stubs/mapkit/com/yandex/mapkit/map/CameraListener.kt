// Plain stand-in for Yandex MapKit's map.CameraListener (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

fun interface CameraListener {
    fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateReason: CameraUpdateReason,
        finished: Boolean
    )
}
