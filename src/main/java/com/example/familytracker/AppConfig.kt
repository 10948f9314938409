package com.example.familytracker

object AppConfig {
    /**
     * Used both as the REST base and by the realtime manager. The JVM system property
     * familytracker.backendBaseUrl, when set, overrides it (runs and tests point it at a local server).
     */
    val BACKEND_BASE_URL: String
        get() = System.getProperty("familytracker.backendBaseUrl", "https://backend.example/")
    /**
     * Set on MapKitFactory before MapKit is initialized.
     */
    const val MAPKIT_API_KEY: String = "YOUR_MAPKIT_API_KEY"
}
