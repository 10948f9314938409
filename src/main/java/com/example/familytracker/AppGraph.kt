/*
 * Builds the app's shared objects from one Context: two token stores, then the API, repository,
 * realtime manager and push repository. Kotlin runs initializers in source order, so the init
 * block copies the stored tokens and login state into the global session objects before the API
 * and later objects exist.
 */
package com.example.familytracker

import android.content.Context
import com.example.familytracker.auth.SessionManager
import com.example.familytracker.data.ApiClient
import com.example.familytracker.data.ApiService
import com.example.familytracker.data.AuthInterceptor
import com.example.familytracker.data.ChildDeviceTokenStore
import com.example.familytracker.data.FamilyRepository
import com.example.familytracker.data.SessionStore
import com.example.familytracker.push.PushRepository
import com.example.familytracker.realtime.FamilyRealtimeManager

class AppGraph(context: Context) {
    val authStore = AuthStore(context)
    val childDeviceTokenStore = ChildDeviceTokenStore(context)

    /**
     * Seeds the process-wide SessionStore and SessionManager from persisted tokens, so a restarted
     * app starts logged in.
     */
    init {
        AuthInterceptor.authStore = authStore
        SessionStore.accessToken = authStore.getAccessToken()
        SessionStore.refreshToken = authStore.getRefreshToken()
        SessionManager.initialize(authStore.isLoggedIn())
    }

    val api: ApiService = ApiClient.apiService
    val repository: FamilyRepository = FamilyRepository(api)
    val realtime: FamilyRealtimeManager = FamilyRealtimeManager(AppConfig.BACKEND_BASE_URL)
    val pushRepository: PushRepository = PushRepository(api)

    /**
     * Clears persisted tokens first, then in-memory ones, then marks the session logged out with
     * the default message.
     */
    fun logout() {
        authStore.clear()
        SessionStore.clear()
        SessionManager.forceLogout()
    }
}
