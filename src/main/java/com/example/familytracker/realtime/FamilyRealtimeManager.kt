package com.example.familytracker.realtime

/**
 * Built by AppGraph with AppConfig.BACKEND_BASE_URL; nothing calls it yet.
 */
class FamilyRealtimeManager(val baseUrl: String)
