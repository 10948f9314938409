// Plain stand-in for Yandex MapKit's MapKit (the real renderer with native libraries can't load here).
package com.yandex.mapkit

class MapKit internal constructor() {
    internal var started = false
        private set

    /**
     * Only flips a flag; real MapKit resumes and pauses its native work in onStart and onStop.
     */
    fun onStart() {
        started = true
    }

    fun onStop() {
        started = false
    }
}
