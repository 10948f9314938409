// Plain stand-in for Yandex MapKit's MapKitFactory (the real renderer with native libraries can't load here).
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    internal var apiKey: String? = null
        private set
    private var mapKit: MapKit? = null

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    /**
     * The context is ignored and no native library loads, whereas the real initialize loads
     * MapKit's native code.
     */
    fun initialize(context: Context) {
        checkNotNull(apiKey) { "MapKitFactory.setApiKey must be called before initialize" }
        if (mapKit == null) mapKit = MapKit()
    }

    fun getInstance(): MapKit = checkNotNull(mapKit) { "MapKitFactory.initialize has not been called" }
}
