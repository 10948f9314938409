/*
 * Serves as the cleanup result of a DisposableEffect: when the effect leaves composition, it
 * unregisters the map view observer from the owner's lifecycle.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: MapViewLifecycleObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
