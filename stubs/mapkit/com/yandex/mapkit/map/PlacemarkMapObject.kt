// Plain stand-in for Yandex MapKit's map.PlacemarkMapObject (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider

class PlacemarkMapObject internal constructor(changed: () -> Unit) : MapObject(changed) {
    var geometry: Point = Point(0.0, 0.0)
        set(value) {
            field = value
            changed()
        }

    /**
     * The icon is only stored; MapView draws a dot, where real MapKit draws the image.
     */
    internal var icon: ImageProvider? = null
        private set
    internal var iconStyle: IconStyle? = null
        private set

    fun setIcon(image: ImageProvider) {
        icon = image
        changed()
    }

    fun setIcon(image: ImageProvider, style: IconStyle) {
        icon = image
        iconStyle = style
        changed()
    }

    fun setIconStyle(style: IconStyle) {
        iconStyle = style
        changed()
    }
}
