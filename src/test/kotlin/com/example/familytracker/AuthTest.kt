package com.example.familytracker

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.LoginRequest
import com.example.familytracker.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.UUID

/** The app opens on sign-in; register, sign in, session expiry with and without refresh, log out. */
class AuthTest : AppTestBase() {
    private fun storedAccessToken() = (compose.activity.application as FamilyTrackerApp).appGraph.authStore.getAccessToken()

    /** Creates a family through the families screen: a call to a user endpoint. */
    private fun createFamily(name: String) {
        compose.onNodeWithText("Название семьи").performTextInput(name)
        click("Создать семью")
    }

    @Test
    fun register() {
        val email = "r${UUID.randomUUID().toString().take(8)}@test.ru"
        click("Нет аккаунта? Зарегистрироваться")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(PASSWORD)
        compose.onNodeWithText("Имя (необязательно)").performTextInput("Вера")
        click("Зарегистрироваться")
        waitForText("Мои семьи")
        // The account now exists on the server: it signs in with the same password.
        runBlocking { api().login(LoginRequest(email, PASSWORD)) }
    }

    @Test
    fun signInAndWrongPassword() {
        val email = newAccount()
        signIn(email, "wrong-password")
        waitForText("Ошибка: Неверный email или пароль")
        compose.onNodeWithText("Пароль").performTextReplacement(PASSWORD)
        click("Войти")
        waitForText("Мои семьи")
    }

    @Test
    fun expiredAccessTokenIsRefreshed() {
        val email = newAccount()
        signIn(email)
        waitForText("Мои семьи")
        val before = storedAccessToken()
        StubBackend.expireAccessTokens()
        createFamily("Семья после обновления")
        // The field empties once the family is created; the list then shows it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("Семья после обновления")).fetchSemanticsNodes().isEmpty() }
        waitForText("Семья после обновления")
        assertNotEquals(before, storedAccessToken())
        assertEquals(listOf("Семья после обновления"), runBlocking { api(email).getMyFamilies() }.map { it.name })
    }

    @Test
    fun refusedRefreshReturnsToSignIn() {
        signIn(newAccount())
        waitForText("Мои семьи")
        StubBackend.revokeRefreshTokens()
        StubBackend.expireAccessTokens()
        createFamily("Не создастся")
        waitForText("Сессия истекла. Войдите снова.")
        waitForText("Вход")
        assertNull(storedAccessToken())
    }

    @Test
    fun logoutFromFamilyProfile() {
        val email = newAccount()
        val familyName = "Семья ${email.take(9)}"
        runBlocking { api(email).createFamily(CreateFamilyRequest(familyName)) }
        signIn(email)
        click(familyName)
        click("Группы")
        waitForText("Сохранить название")
        // The profile is a lazy list: once it has loaded, scroll to its last item, the account actions.
        compose.waitUntil(10_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Выйти из аккаунта")) }.isSuccess
        }
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        waitForText("Вход")
        compose.onNodeWithText("Email").assertExists()
        assertNull(storedAccessToken())
    }
}
