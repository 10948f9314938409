// Plain stand-in for Yandex MapKit's com.yandex.runtime.image.ImageProvider (the real renderer with native libraries can't load here).
package com.yandex.runtime.image

import android.graphics.Bitmap

/**
 * Unlike MapKit's ImageProvider, this stub exposes no getImage() or getId().
 */
class ImageProvider private constructor(internal val bitmap: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap): ImageProvider = ImageProvider(bitmap)
    }
}
