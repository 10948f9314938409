// Plain stand-in for Yandex MapKit's map.CameraUpdateReason (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

/**
 * Only APPLICATION exists here; real MapKit also reports GESTURES for camera moves made by the
 * user.
 */
enum class CameraUpdateReason {
    APPLICATION
}
