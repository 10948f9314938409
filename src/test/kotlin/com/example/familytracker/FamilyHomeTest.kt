/*
 * Works through the family profile screen as owner or member and checks each change with server
 * calls. Each test gets a new owner with a new family at construction. openProfile reaches the
 * profile the way a user does: through the families list and the map. The sharing test grants the
 * location permission and starts the service that Robolectric recorded. It then feeds the service
 * a fix through the shadow LocationManager and waits for the coordinates to reach the server
 * before stopping.
 */
package com.example.familytracker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.familytracker.data.AcceptInviteRequest
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.DeviceIdentity
import com.example.familytracker.data.InviteCreateRequest
import com.example.familytracker.tracking.ParentLocationService
import com.example.familytracker.tracking.ParentTrackingStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The family profile, leaving and deleting a family, sharing this parent's location. */
class FamilyHomeTest : AppTestBase() {
    private val owner = newAccount("Анна Владелец")
    private val familyName = "Семья ${owner.take(9)}"
    private val familyId = runBlocking { api(owner).createFamily(CreateFamilyRequest(familyName)).id }

    /** Signs in and reaches the profile as a user does: families list, the family's map, the "Группы" tab. */
    private fun openProfile(email: String) {
        signIn(email)
        click(familyName)
        waitForText("Карта семьи")
        click("Группы")
        waitForText("Сохранить название")
    }

    /** Items low on the profile's LazyColumn are composed only once scrolled to. */
    private fun tap(text: String) {
        // There is no wait here: the caller must already be on the loaded profile, and that list
        // must be the screen's only scrollable node.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The ids of the families the account belongs to, as the server reports them.
     */
    private fun familiesOf(email: String) = runBlocking { api(email).getMyFamilies() }.map { it.id }

    @Test
    fun renameFamilyAndRefuseBlankName() {
        openProfile(owner)
        // The surrounding spaces are deliberate: the server must store the name as "Новое имя"
        // without them.
        compose.onNodeWithText("Название семьи").performTextReplacement("  Новое имя  ")
        tap("Сохранить название")
        waitForServer { runBlocking { api(owner).getFamilyDetails(familyId) }.name == "Новое имя" }
        waitForText("Новое имя")

        compose.onNodeWithText("Название семьи").performTextReplacement("   ")
        tap("Сохранить название")
        waitForText("Название семьи не может быть пустым")
        // The blank name never reaches the server, so the stored name stays the previous one.
        assertEquals("Новое имя", runBlocking { api(owner).getFamilyDetails(familyId) }.name)
    }

    @Test
    fun memberLeavesFamily() {
        val member = newAccount()
        runBlocking {
            // The member joins through an invite accepted on the server, so only the leaving
            // happens in the UI.
            val token = api(owner).createInvite(familyId, InviteCreateRequest(member, "PARENT_FULL")).token
            api(member).acceptInvite(AcceptInviteRequest(token))
        }
        openProfile(member)
        tap("Покинуть семью")
        waitForText("Мои семьи")
        waitGone(familyName)
        assertFalse(familyId in familiesOf(member))
        // Leaving removes only the member: the family still exists for the owner.
        assertTrue(familyId in familiesOf(owner))
    }

    @Test
    fun ownerDeletesFamily() {
        openProfile(owner)
        tap("Удалить семью")
        waitForText("Мои семьи")
        waitGone(familyName)
        assertFalse(familyId in familiesOf(owner))
    }

    @Test
    fun shareLocationThenStop() {
        val app = compose.activity.application
        // Granted before the profile opens, so starting the share finds the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openProfile(owner)
        tap("Старт передачи координат")
        waitForText("Передача координат с этого устройства включена.")
        assertEquals(true, runBlocking { api(owner).getFamilyDetails(familyId) }.parentLocationSharingEnabled)
        // The store must hold both the enabled flag and this family's id.
        assertTrue(ParentTrackingStore.isEnabled(app) && ParentTrackingStore.familyId(app) == familyId)

        // Robolectric only records startForegroundService: the recorded intent starts the service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ParentLocationService::class.java.name, intent.component?.className)
        // startCommand(0, 0) passes no flags and start id 0 to the service built from the recorded
        // intent.
        Robolectric.buildService(ParentLocationService::class.java, intent).create().startCommand(0, 0)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.751; longitude = 37.618; accuracy = 12f; time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // Runs the main looper's pending work so the simulated fix reaches the service's listener.
        shadowOf(Looper.getMainLooper()).idle()
        val uuid = DeviceIdentity.currentDeviceUuid(app)
        // runCatching turns a failing request into null, so the wait goes on until a stored
        // location has latitude 55.751.
        waitForServer { runCatching { runBlocking { api(owner).getMyParentLocation(familyId, uuid) } }.getOrNull()?.latitude == 55.751 }
        // Compared as doubles within a tolerance of 1e-9.
        assertEquals(37.618, runBlocking { api(owner).getMyParentLocation(familyId, uuid) }.longitude!!, 1e-9)

        tap("Стоп передачи координат")
        waitForText("Старт передачи координат")
        // Stopping must stop the same service that was started, then clear the local store and the
        // server's sharing flag.
        assertEquals(ParentLocationService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertFalse(ParentTrackingStore.isEnabled(app))
        assertEquals(false, runBlocking { api(owner).getFamilyDetails(familyId) }.parentLocationSharingEnabled)
    }
}
