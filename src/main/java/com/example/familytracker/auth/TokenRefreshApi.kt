/*
 * Retrofit interface for the refresh endpoint: posts the refresh token as the body and decodes an
 * AuthResponse.
 */
package com.example.familytracker.auth

import com.example.familytracker.data.AuthResponse
import com.example.familytracker.data.RefreshTokenRequest
import retrofit2.http.Body
import retrofit2.http.POST

interface TokenRefreshApi {
    @POST("/api/auth/refresh")
    suspend fun refresh(@Body request: RefreshTokenRequest): AuthResponse
}
