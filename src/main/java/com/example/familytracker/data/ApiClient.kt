/*
 * Builds one shared Retrofit service for the backend. The OkHttp client, the Retrofit instance and
 * the service are each created lazily, in a chain, the first time apiService is read, and then
 * reused for the rest of the process. Every request passes through AuthInterceptor and then
 * through the logging interceptor.
 */
package com.example.familytracker.data

import com.example.familytracker.AppConfig
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * This is a getter, but it is read only once, when the lazy retrofit below is first built, so
     * later config changes never reach the client.
     */
    private val BASE_URL: String get() = AppConfig.BACKEND_BASE_URL

    private val loggingInterceptor =
        HttpLoggingInterceptor().apply {
            // NONE makes the interceptor log nothing; raise the level to see requests.
            level = HttpLoggingInterceptor.Level.NONE
        }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        // The endpoint paths have no leading slash, so they resolve under the base URL's own path
        // rather than replacing it.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val apiService: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
