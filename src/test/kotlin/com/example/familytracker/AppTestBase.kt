package com.example.familytracker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.familytracker.data.ApiService
import com.example.familytracker.data.LoginRequest
import com.example.familytracker.data.RegisterRequest
import com.example.familytracker.stub.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

/**
 * Starts the stub backend once per JVM and points AppConfig at it before Robolectric creates
 * FamilyTrackerApp; each test then starts from MainActivity as the phone would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        const val PASSWORD = "secret123"

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            System.setProperty("familytracker.backendBaseUrl", StubBackend.start())
        }
    }

    /** Registers a fresh account on the backend and returns its email. */
    fun newAccount(displayName: String? = null): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@test.ru"
        runBlocking { api().register(RegisterRequest(email, PASSWORD, displayName)) }
        return email
    }

    /** The app's own ApiService, signed in as [email] when given, for what a test starts from. */
    fun api(email: String? = null): ApiService {
        val token = email?.let { runBlocking { api().login(LoginRequest(it, PASSWORD)).accessToken } }
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        return Retrofit.Builder().baseUrl(AppConfig.BACKEND_BASE_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }

    /** Signs in through the sign-in screen and waits for the families list. */
    fun signIn(email: String, password: String = PASSWORD) {
        waitForText("Email")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }
}
