/*
 * Walks the bottom bar and the back navigation across the family screens, checking each step by
 * the texts in the top bar. screen() waits until the top 64 dp hold exactly the expected title, so
 * a screen still leaving or a second title fails the step. go() taps a tab when one is shown, and
 * otherwise scrolls the profile list to a button of that name. The second test checks that logging
 * out and signing in as someone else leaves nothing of the first session on the back stack.
 */
package com.example.familytracker

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.unit.dp
import com.example.familytracker.data.CreateFamilyRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The bottom bar and back between the family screens, from sign-in on. */
class NavigationTest : AppTestBase() {
    /**
     * Matches nodes whose semantic role is Tab, which tells the bar's tabs apart from screen texts
     * with the same words.
     */
    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** A fresh account with one family of its own (set-up); returns (email, family name). */
    private fun accountWithFamily(): Pair<String, String> {
        // The family is created on the server, so the UI starts with it already listed.
        val email = newAccount()
        val name = "Семья ${email.take(9)}"
        runBlocking { api(email).createFamily(CreateFamilyRequest(name)) }
        return email to name
    }

    /** The texts in the top bar (the top 64 dp), i.e. the screen's title. */
    private fun topBar(): List<String> {
        // 64 dp in pixels at the test's density; at density 2, for example, the limit is 128 px.
        val limit = with(compose.density) { 64.dp.toPx() }
        // The unmerged tree keeps each text as its own node, and only nodes whose bottom edge lies
        // within the limit count.
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().filter { it.boundsInRoot.bottom <= limit }
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    }

    private fun screen(title: String) {
        // On timeout the failure is rethrown with the texts actually found, so a wrong screen is
        // visible in the report.
        runCatching { compose.waitUntil(10_000) { topBar() == listOf(title) } }
            .onFailure { throw AssertionError("top bar: expected [$title], found ${topBar()}") }
        // Lets the screen settle before the next tap.
        compose.waitForIdle()
    }

    /** Taps a bottom-bar tab, or else scrolls to the button of that name and taps it. */
    private fun go(label: String) {
        // Looks only once, without waiting; screen() has already waited for idle, so any tab that
        // is shown is present by now.
        if (compose.onAllNodes(hasText(label) and isTab).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasText(label) and isTab).performClick()
        } else {
            // The profile loads first: scroll once its list holds the button.
            compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(label)) }.isSuccess }
            compose.onNodeWithText(label).performClick()
        }
    }

    /**
     * true taps the screen's "Назад" arrow; false sends a system back through the activity's
     * dispatcher on the UI thread.
     */
    private fun back(arrow: Boolean) = if (arrow) compose.onNodeWithContentDescription("Назад").performClick()
        else compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun everyTabAndBackReachTheirScreens() {
        val (email, family) = accountWithFamily()
        signIn(email)
        screen("Мои семьи")
        click(family)
        screen("Карта семьи")
        // Every tab of the map, roles, invites and profile bars (invites come from the profile's card).
        listOf(
            "Роли" to "Участники и права", "Карта" to "Карта семьи", "Группы" to "Профиль", "Роли" to "Участники и права",
            "Группы" to "Профиль", "Карта" to "Карта семьи", "Группы" to "Профиль", "Пригласить участника" to "Приглашения",
            "Роли" to "Участники и права", "Группы" to "Профиль", "Пригласить участника" to "Приглашения",
            "Карта" to "Карта семьи", "Группы" to "Профиль", "Пригласить участника" to "Приглашения",
            "Группы" to "Профиль", "Группы" to "Мои семьи",
        ).forEach { (label, title) -> go(label); screen(title) }
        // Back (the phone's button, or each screen's arrow) retraces the taps.
        listOf(
            false to "Профиль", true to "Приглашения", true to "Профиль", true to "Карта семьи",
            true to "Приглашения", false to "Профиль", true to "Участники и права", true to "Приглашения",
        ).forEach { (arrow, title) -> back(arrow); screen(title) }
    }

    @Test
    fun signInAfterLogoutStartsAFreshStack() {
        val (first, firstFamily) = accountWithFamily()
        val (second, secondFamily) = accountWithFamily()
        signIn(first)
        click(firstFamily)
        screen("Карта семьи")
        go("Группы")
        screen("Профиль")
        go("Выйти из аккаунта")
        signIn(second)
        screen("Мои семьи")
        waitForText(secondFamily)
        // No text of the first user's family is left anywhere in the tree.
        assertTrue(compose.onAllNodes(hasText(firstFamily)).fetchSemanticsNodes().isEmpty())
        // Nothing of the first user's screens is left under the list: Back leaves the app.
        back(arrow = false)
        compose.waitForIdle()
        // With the list as the only entry, a system back finishes the activity.
        assertEquals(true, compose.activity.isFinishing)
    }
}
