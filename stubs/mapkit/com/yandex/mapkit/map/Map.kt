// Plain stand-in for Yandex MapKit's map.Map (the real renderer with native libraries can't load here).
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

class Map internal constructor(private val changed: () -> Unit) {
    val mapObjects = MapObjectCollection(changed)

    var cameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set

    /**
     * Listeners are held strongly here; real Map keeps only weak references, so callers there must
     * hold their own.
     */
    private val cameraListeners = mutableListOf<CameraListener>()
    internal val inputListeners = mutableListOf<InputListener>()

    fun move(cameraPosition: CameraPosition) {
        this.cameraPosition = cameraPosition
        changed()
        cameraListeners.toList().forEach { listener ->
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true)
        }
    }

    fun addCameraListener(cameraListener: CameraListener) {
        cameraListeners += cameraListener
    }

    fun removeCameraListener(cameraListener: CameraListener) {
        cameraListeners -= cameraListener
    }

    fun addInputListener(inputListener: InputListener) {
        inputListeners += inputListener
    }

    fun removeInputListener(inputListener: InputListener) {
        inputListeners -= inputListener
    }
}
