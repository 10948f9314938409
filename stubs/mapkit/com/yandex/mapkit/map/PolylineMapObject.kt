// Plain stand-in for Yandex MapKit's map.PolylineMapObject (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import android.graphics.Color
import com.yandex.mapkit.geometry.Polyline

/**
 * Geometry is fixed and hidden here; real PolylineMapObject lets callers read and replace it.
 */
class PolylineMapObject internal constructor(
    internal val geometry: Polyline,
    changed: () -> Unit
) : MapObject(changed) {
    var strokeColor: Int = Color.BLACK
        set(value) {
            field = value
            changed()
        }

    var strokeWidth: Float = 5f
        set(value) {
            field = value
            changed()
        }
}
