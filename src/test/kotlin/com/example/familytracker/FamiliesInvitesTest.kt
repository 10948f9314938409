/*
 * Exercises families and invitations through the UI, checking the results with direct server calls
 * as the owning or invited account. Account and family names are unique per test, so tests never
 * see each other's data. button() finds only clickable nodes, so a title with the same words is
 * never tapped. appNavController() reaches the app's NavController by reflection. This lets a test
 * open a route the UI offers only to other users, and inspect the back stack after an invite is
 * accepted. The family-limit test changes a global StubBackend setting and restores it whatever
 * happens.
 */
package com.example.familytracker

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.InviteCreateRequest
import com.example.familytracker.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

/** Families, invite by email, preview and accept by token, my invites. */
class FamiliesInvitesTest : AppTestBase() {
    /**
     * Six UUID characters after the prefix, as in "Семья 3f2a9c", keep names apart between tests.
     */
    private fun unique(prefix: String) = "$prefix ${UUID.randomUUID().toString().take(6)}"

    /** The clickable node with [text] (a button or tab rather than a title with the same words). */
    private fun button(text: String, extra: SemanticsMatcher? = null): SemanticsNodeInteraction {
        val matcher = hasText(text) and hasClickAction()
        val full = if (extra == null) matcher else matcher and extra
        // Waits up to ten seconds for at least one match and then takes the first. Several
        // matching buttons therefore do not fail the lookup.
        compose.waitUntil(10_000) { compose.onAllNodes(full).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(full)[0]
    }

    /** The app's NavController: NavHost registers it as an observer of the activity's lifecycle. */
    @Suppress("UNCHECKED_CAST")
    private fun appNavController(): NavHostController {
        // Reads the registry's private observerMap, whose entries are keyed by the registered
        // observers.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
            .apply { isAccessible = true }.get(compose.activity.lifecycle) as Iterable<Map.Entry<Any, Any>>
        // For each observer, scans the fields declared by its own class for a NavHostController.
        // firstNotNullOf throws if no observer holds one, which fails the test.
        return observers.firstNotNullOf { (observer, _) ->
            observer.javaClass.declaredFields.firstNotNullOfOrNull { it.isAccessible = true; it.get(observer) as? NavHostController }
        }
    }

    private fun newFamily(ownerEmail: String, name: String): Long =
        runBlocking { api(ownerEmail).createFamily(CreateFamilyRequest(name)).id }

    @Test
    fun createFamily_listed_blankRefused_thenLockedWithMessage() {
        // maxOwnedFamilies is global to the stub, so it is saved here and restored in finally,
        // even when an assertion fails.
        val saved = StubBackend.maxOwnedFamilies
        StubBackend.maxOwnedFamilies = 1
        try {
            val email = newAccount()
            signIn(email)
            waitForText("У вас пока нет семей", substring = true)

            // Tapping create with an empty name must show the validation message and create
            // nothing: the server's family list stays empty.
            button("Создать семью").performClick()
            waitForText("Введите название семьи")
            assertTrue(runBlocking { api(email).getMyFamilies() }.isEmpty())

            val name = unique("Семья")
            compose.onNodeWithText("Название семьи").performTextInput(name)
            button("Создать семью").performClick()
            waitForText(name)
            assertEquals(listOf(name), runBlocking { api(email).getMyFamilies() }.map { it.name })

            // Owning one family now reaches the limit: creation-status says locked, the screen must say so.
            waitForText("Можно быть владельцем не более 1", substring = true)
            button("Создать семью").assertIsNotEnabled()
            // The new name appears exactly once, so the list was not duplicated when it reloaded
            // after creation.
            compose.onAllNodesWithText(name).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        } finally {
            StubBackend.maxOwnedFamilies = saved
        }
    }

    @Test
    fun inviteByEmail_showsToken_andOpensItsPreview() {
        val owner = newAccount()
        val invited = newAccount()
        val family = unique("Семья")
        newFamily(owner, family)
        signIn(owner)
        click(family)
        button("Группы").performClick()
        // The profile list is the scrollable node that contains the family's name, which sets it
        // apart from any other scrollable node.
        val home = hasScrollAction() and hasAnyDescendant(hasText(family))
        compose.waitUntil(10_000) { compose.onAllNodes(home).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls that list to the invite button, which is composed only once it is reached.
        compose.onAllNodes(home)[0].performScrollToNode(hasText("Пригласить участника"))
        button("Пригласить участника").performClick()
        compose.onNodeWithText("Email приглашенного (необязательно)").performTextInput(invited)
        // This role button must yield the server role PARENT_FULL that is checked below.
        button("Родитель (полный)").performClick()
        button("Создать приглашение").performClick()

        waitForText("Токен приглашения: ", substring = true)
        // Reads the text of the first matching node from its semantics and strips the label,
        // leaving only the token.
        val token = compose.onAllNodesWithText("Токен приглашения: ", substring = true).fetchSemanticsNodes()[0]
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text.removePrefix("Токен приглашения: ")
        // The invited account's own view of the invite must carry the email, role and family
        // entered in the form.
        val preview = runBlocking { api(invited).getInviteByToken(token) }
        assertEquals(invited, preview.email)
        assertEquals("PARENT_FULL", preview.role)
        assertEquals(family, preview.familyDisplayName)

        button("Открыть preview приглашения").performClick()
        waitForText("Email: $invited")
        waitForText(family)
    }

    @Test
    fun previewAndAcceptByToken_asInvitedUser() {
        val owner = newAccount("Анна")
        val invited = newAccount()
        val family = unique("Семья")
        val familyId = newFamily(owner, family)
        // The invite is created on the server as the owner, so the UI only ever handles the token.
        val token = runBlocking { api(owner).createInvite(familyId, InviteCreateRequest(invited, "PARENT_LIMITED")).token }

        // The app declares no deep link: its only way into invite/{familyId}/{token} is the inviter's button,
        // which calls navigate on the app's NavController. The invited user signs in on this phone and the
        // test makes that same call.
        signIn(invited)
        waitForText("Мои семьи")
        // Runs on the UI thread because navigation must happen on the main thread.
        compose.runOnUiThread { appNavController().navigate("invite/$familyId/$token") }
        waitForText("Пригласил: Анна")
        waitForText(family)
        waitForText("Valid: Да")

        button("Принять приглашение").performClick()
        waitForText("Мои семьи")
        waitForText(family)
        assertEquals(listOf(family), runBlocking { api(invited).getMyFamilies() }.map { it.name })
        // Accepting consumes the invite, so this user has none left.
        assertTrue(runBlocking { api(invited).getMyInvites() }.isEmpty())
        // The list is the only entry left: Back leaves the app, with no second list under it.
        assertNull(appNavController().previousBackStackEntry)
    }

    @Test
    fun myInvites_declineOne_acceptOther() {
        val owner = newAccount()
        val user = newAccount()
        val declined = unique("Отклонённая")
        val accepted = unique("Принятая")
        for (name in listOf(declined, accepted)) {
            val id = newFamily(owner, name)
            // Sends the same user one invite per family, so the screen lists two rows.
            runBlocking { api(owner).createInvite(id, InviteCreateRequest(user, "VIEWER")) }
        }
        signIn(user)
        button("Мои приглашения").performClick()
        waitForText(declined)
        waitForText(accepted)

        // The button is chosen by a parent that also holds the declined family's name, which keeps
        // the other row's buttons out of reach.
        button("Отклонить", hasParent(hasAnyChild(hasText(declined)))).performClick()
        // Waits until the declined family's name is gone from the whole tree before acting on the
        // other invite.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(declined).fetchSemanticsNodes().isEmpty() }
        waitForText(accepted)
        button("Принять", hasParent(hasAnyChild(hasText(accepted)))).assertIsEnabled().performClick()

        waitForText("Мои семьи")
        waitForText(accepted)
        assertEquals(listOf(accepted), runBlocking { api(user).getMyFamilies() }.map { it.name })
        assertTrue(runBlocking { api(user).getMyInvites() }.isEmpty())
        // As with accepting by token, the families list is the only entry left on the back stack.
        assertNull(appNavController().previousBackStackEntry)
    }
}
