/*
 * Application entry point: sets the MapKit key and initializes MapKit before building the AppGraph
 * the rest of the app reads.
 */
package com.example.familytracker

import android.app.Application
import com.yandex.mapkit.MapKitFactory

class FamilyTrackerApp : Application() {
    lateinit var appGraph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        MapKitFactory.setApiKey(AppConfig.MAPKIT_API_KEY)
        MapKitFactory.initialize(this)
        appGraph = AppGraph(applicationContext)
    }
}
