// Plain stand-in for Yandex MapKit's map.IconStyle (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import android.graphics.PointF

/**
 * Keeps only scale and anchor; real IconStyle also has rotation, zIndex, flat, visible and
 * tappable area settings.
 */
class IconStyle {
    var scale: Float? = null
    var anchor: PointF? = null
}
