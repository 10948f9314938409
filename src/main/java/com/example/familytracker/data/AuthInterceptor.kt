package com.example.familytracker.data

import com.example.familytracker.AppConfig
import com.example.familytracker.AuthStore
import com.example.familytracker.auth.SessionManager
import com.example.familytracker.auth.TokenRefreshApi
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object AuthInterceptor : Interceptor {
    /**
     * Set from outside; volatile so OkHttp threads see the latest store.
     */
    @Volatile
    var authStore: AuthStore? = null

    private val BASE_URL: String get() = AppConfig.BACKEND_BASE_URL

    // Отдельный Retrofit только для refresh, без этого интерцептора
    private val refreshApi: TokenRefreshApi by lazy {
        // Bare client without this interceptor, so a failing refresh cannot recurse into
        // intercept.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TokenRefreshApi::class.java)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        // 1) Не трогаем запросы с готовым Authorization, а также /api/auth/*, /api/device/* и /api/device-pair/*
        val skipAuth = original.header("Authorization") != null || shouldSkipUserAuth(original.url.encodedPath)

        // 2) Добавляем accessToken, если есть и не skipAuth
        val requestWithAuth = if (!skipAuth) {
            SessionStore.accessToken
                ?.takeIf { it.isNotBlank() }
                ?.let { token ->
                    original.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                } ?: original
        } else original

        // 3) Выполняем запрос
        val response = chain.proceed(requestWithAuth)

        // 4) Если 401/403 — пытаемся обновить токен (только для user endpoints)
        if ((response.code == 401 || response.code == 403) && shouldTryRefresh(original.url.encodedPath)) {
            // The failed response must be closed before proceeding again, or its connection leaks.
            response.close()

            // Blocks this OkHttp thread until the refresh finishes.
            val newAccess = refreshAccessTokenBlocking()
            // A blank or failed refresh ends the session; the retry then carries only the caller's
            // own headers.
            if (newAccess.isNullOrBlank()) {
                clearSessionAndLogout()
                // повторяем исходный запрос без нового токена
                return chain.proceed(original)
            }

            // повторяем запрос уже с новым accessToken
            val retryReq = original.newBuilder()
                .header("Authorization", "Bearer $newAccess")
                .build()
            return chain.proceed(retryReq)
        }

        return response
    }

    /**
     * Synchronized so parallel 401s refresh one at a time and token writes don't interleave.
     */
    @Synchronized
    private fun refreshAccessTokenBlocking(): String? = runBlocking {
        // In-memory token first, then the persisted one.
        val refreshToken = SessionStore.refreshToken
            ?: authStore?.getRefreshToken()
            ?: return@runBlocking null

        if (refreshToken.isBlank()) return@runBlocking null

        // A refused or unreadable refresh yields null, which the caller treats as logout; a network
        // failure fails this call and keeps the session.
        return@runBlocking try {
            val resp = refreshApi.refresh(RefreshTokenRequest(refreshToken = refreshToken))
            SessionStore.accessToken = resp.accessToken
            SessionStore.refreshToken = resp.refreshToken
            authStore?.saveTokens(resp.accessToken, resp.refreshToken)
            SessionManager.setLoggedIn(true)
            resp.accessToken
        } catch (e: IOException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    private fun clearSessionAndLogout() {
        authStore?.clear()
        SessionStore.clear()
        SessionManager.forceLogout(message = "Сессия истекла. Войдите снова.")
    }

    /**
     * Only the path decides; a request sent with its own Authorization header still gets refreshed
     * and retried with the new token.
     */
    private fun shouldTryRefresh(path: String): Boolean {
        if (shouldSkipUserAuth(path)) return false
        // refresh endpoint не должен уходить в refresh-loop
        if (path.startsWith("/api/auth/")) return false
        // device endpoints не идут через user refresh
        if (path.startsWith("/api/device/")) return false
        return true
    }

    private fun shouldSkipUserAuth(path: String): Boolean {
        return path.startsWith("/api/auth/") ||
                path.startsWith("/api/device/") ||
                path.startsWith("/api/device-pair/")
    }
}
