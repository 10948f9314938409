/*
 * Drives the members-and-roles screens as the family owner through Compose actions, then checks
 * the outcome by reading the server back through the owner's API client or through
 * MapVisibilityStore. The property initializers build each test's family: the owner creates it,
 * invites the second account as PARENT_FULL, and that account accepts. Every test therefore starts
 * with exactly two members, OWNER and PARENT_FULL. openRoles must run before openMember, because
 * openMember scrolls the roles list to a name and opens that member's settings. Saves reach the
 * server asynchronously, so each test waits for the screen or the server to change before it
 * asserts.
 */
package com.example.familytracker

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.familytracker.data.AcceptInviteRequest
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.InviteCreateRequest
import com.example.familytracker.data.MapVisibilityStore
import com.example.familytracker.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The members and roles overview and one member's settings, from sign-in on. */
class RolesTest : AppTestBase() {
    /**
     * JUnit makes a new instance for each test, so these initializers run again and every test
     * gets fresh accounts and its own family. The value returned by newAccount serves below as the
     * account's email: the invite is addressed to it, and memberIdOf looks members up by it.
     */
    private val owner = newAccount("Анна Владелец")
    private val second = newAccount("Борис Второй")
    private val familyName = "Семья ${owner.take(9)}"
    // The owner forms a family and invites the second user, who accepts (set-up, not the job).
    private val familyId = runBlocking { api(owner).createFamily(CreateFamilyRequest(familyName)).id }
    /**
     * The invite names second's email, so only that account may accept it. The id is read from
     * StubBackend because the accept-by-token route answers with an empty JSON object. The !!
     * stops set-up if accepting added no member.
     */
    private val secondId = runBlocking {
        val token = api(owner).createInvite(familyId, InviteCreateRequest(second, "PARENT_FULL")).token
        api(second).acceptInvite(AcceptInviteRequest(token))
        StubBackend.memberIdOf(familyId, second)!!
    }

    /**
     * The wait for the owner's name makes sure the list has loaded before scrolling, because
     * performScrollToNode fails when no node with the text exists yet.
     */
    private fun openRoles() {
        signIn(owner)
        click(familyName)
        click("Роли")
        waitForText("Анна Владелец")
        show("Борис Второй")
    }

    /**
     * The two waits confirm that the member's settings screen is open and filled before a test
     * acts on it.
     */
    private fun openMember(name: String) {
        show(name)
        click(name)
        waitForText("Настройки участника")
        waitForText("Сохранить никнейм")
    }

    /**
     * onNode needs exactly one node with a scroll action, so a screen holding two scrollable
     * containers would make this throw.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Scrolling first lets the click reach buttons below the visible area. onNodeWithText matches
     * the whole text by default, so the label must be exact.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Reads the list as the owner, who is always a member, so every test can use it as its
     * server-side check.
     */
    private fun members() = runBlocking { api(owner).listMembers(familyId) }

    @Test
    fun switchMemberOffTheMap() {
        openRoles()
        // The second member's row is the last one with a "show on map" switch (no children here).
        val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size - 1
        compose.onAllNodes(isToggleable())[switch].performClick()
        compose.onAllNodes(isToggleable())[switch].assertIsOff()
        val context = compose.activity
        // The family map reads the flag under the parent's familyMemberId.
        assertFalse(MapVisibilityStore.isParentVisible(context, familyId, secondId))
        assertTrue(MapVisibilityStore.isParentVisible(context, familyId, StubBackend.memberIdOf(familyId, owner)!!))
    }

    @Test
    fun setNicknameThenRoleAndPermissions() {
        openRoles()
        openMember("Борис Второй")
        // Text replacement clears any earlier nickname instead of appending to it.
        compose.onNodeWithText("Ник в семье").performTextReplacement("Дядя Боря")
        tap("Сохранить никнейм")
        // Reloaded: the "Ник" line shows it next to the field.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Дядя Боря").fetchSemanticsNodes().size == 2 }
        // The server trims the nickname and stores a blank one as null, so an exact match shows
        // the whole text arrived.
        assertEquals("Дядя Боря", members().first { it.memberId == secondId }.nickname)

        val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)
        // The radios come in roleOptions' order: OWNER, PARENT_FULL, PARENT_LIMITED, VIEWER.
        compose.onAllNodes(radio)[3].performScrollTo().performClick()
        // The member joined as PARENT_FULL, whose set holds INVITE_MEMBERS but not EXPORT_DATA, so
        // each tap flips one box: EXPORT_DATA on, INVITE_MEMBERS off.
        tap("Экспортировать данные")
        tap("Приглашать участников")
        tap("Сохранить роль и разрешения")
        // On the server a role change leaves permissions untouched, so the checks below test the
        // explicit selection and not VIEWER's defaults.
        waitForServer { members().first { it.memberId == secondId }.role == "VIEWER" }
        val saved = members().first { it.memberId == secondId }.permissions
        assertTrue("EXPORT_DATA" in saved)
        assertFalse("INVITE_MEMBERS" in saved)
        // Reloaded: the "Роль" line shows the saved role.
        waitForText("VIEWER")
    }

    @Test
    fun withdrawMemberFromPlaces() {
        // Places are added directly: the school is shared by both members and the park by the
        // second alone, so withdrawal must leave the owner's entry in one list and an empty list
        // in the other.
        val ownerId = StubBackend.memberIdOf(familyId, owner)!!
        val school = StubBackend.addPlace(familyId, "Школа", 55.75, 37.61, allowedMemberIds = listOf(ownerId, secondId))
        val park = StubBackend.addPlace(familyId, "Парк", 55.76, 37.62, allowedMemberIds = listOf(secondId))
        openRoles()
        openMember("Борис Второй")
        tap("Отозвать участника из всех доступных мест")
        // allowedGeofenceIds lists the places whose allowed ids include the member, so an empty
        // list means the member is out of all of them while still in the family.
        waitForServer { members().first { it.memberId == secondId }.allowedGeofenceIds.isEmpty() }
        // Keyed by place id, so each expected list is looked up by an id that addPlace returned.
        // The !! fails if the details carry no geofence list.
        val places = runBlocking { api(owner).getFamilyDetails(familyId) }.geofences!!.associate { it.id to it.allowedMemberIds }
        assertEquals(listOf(ownerId), places[school])
        assertEquals(emptyList<Long>(), places[park])
    }

    @Test
    fun removeMemberButNotTheOwner() {
        openRoles()
        openMember("Анна Владелец")
        // The owner's settings offer neither removal nor withdrawal.
        waitForText("Владельца нельзя отозвать или удалить из семьи", substring = true)
        assertTrue(compose.onAllNodesWithText("Удалить участника").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Отозвать участника из всех доступных мест").fetchSemanticsNodes().isEmpty())
        // The back press has to run on the main thread. Waiting for the settings button to vanish
        // shows the screen has really closed before the next member is opened.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сохранить никнейм").fetchSemanticsNodes().isEmpty() }
        waitForText("Анна Владелец")
        openMember("Борис Второй")
        tap("Удалить участника")
        waitForText("Удалить")
        // A whole-text match picks the confirmation button and not the longer "Удалить участника"
        // label.
        compose.onNodeWithText("Удалить").performClick()
        // Back on the roles list, reloaded without the removed member.
        waitForText("Участники и роли")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Борис Второй").fetchSemanticsNodes().isEmpty() }
        // Only the owner is left. The server also refuses to delete an OWNER, so the controls
        // hidden in the first part agree with what the backend enforces.
        assertEquals(listOf("OWNER"), members().map { it.role })
    }
}
