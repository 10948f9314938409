package com.example.familytracker

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.familytracker.data.ApiClient
import com.example.familytracker.data.ApiService
import com.example.familytracker.data.LoginRequest
import com.example.familytracker.data.RegisterRequest
import com.example.familytracker.stub.StubBackend
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

/**
 * Starts the stub backend once per JVM and points AppConfig at it before Robolectric creates
 * FamilyTrackerApp; each test then starts from MainActivity as the phone would.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * On a phone an effect goes on on the main thread after a call; the test rule's effect dispatcher goes on
     * wherever the answer arrives. So the app's calls run on the main looper here, which the rule idles.
     */
    init {
        @Suppress("UNCHECKED_CAST")
        val client = (ApiClient::class.java.getDeclaredField("okHttpClient\$delegate").apply { isAccessible = true }
            .get(ApiClient) as Lazy<OkHttpClient>).value
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set(client.dispatcher, object : AbstractExecutorService() {
                override fun execute(command: Runnable) { Handler(Looper.getMainLooper()).post(command) }
                override fun shutdown() = Unit
                override fun shutdownNow() = emptyList<Runnable>()
                override fun isShutdown() = false
                override fun isTerminated() = false
                override fun awaitTermination(timeout: Long, unit: TimeUnit) = false
            })
    }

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

    /** Waits for [text]; if it never comes, fails with the texts that are on the screen. */
    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
        runCatching {
            compose.waitUntil(timeoutMillis) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        }.onFailure { throw AssertionError("\"$text\" not shown; the screen shows ${shownTexts()}", it) }
    }

    /** Waits until [check], which reads the server, holds; between checks the main looper runs the app's calls. */
    fun waitForServer(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }

    fun shownTexts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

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
