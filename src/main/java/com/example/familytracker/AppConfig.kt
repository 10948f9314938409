package com.example.familytracker

object AppConfig {
    /**
     * Used both as the REST base and by the realtime manager.
     */
    const val BACKEND_BASE_URL: String = "https://backend.example/"
    /**
     * Set on MapKitFactory before MapKit is initialized.
     */
    const val MAPKIT_API_KEY: String = "YOUR_MAPKIT_API_KEY"
}
