/*
 * Drives the parent's and the child's device screens end to end, then checks each UI action
 * against what the server reports afterwards. Each test instance creates its own account and
 * family at construction, so every test starts with a family that has no child devices. children()
 * reads the server's list, and addChild registers a device directly, without the UI. The scroll
 * helpers differ by container: show and tap wait for a lazy list to compose the target, while
 * tapScrolled scrolls to a node that already exists. Server checks use single(), so a stray second
 * device fails the test.
 */
package com.example.familytracker

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.DeviceIdentity
import com.example.familytracker.data.RegisterChildDeviceRequest
import com.example.familytracker.data.RegisterParentDeviceRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

/** Child devices (add, card, link this phone) and this parent's devices, from sign-in on. */
class DevicesTest : AppTestBase() {
    private val owner = newAccount()
    private val familyName = "Семья ${owner.take(9)}"
    /**
     * JUnit builds a new instance for each test method, so this family is new for every test and
     * its id is known before any UI starts.
     */
    private val familyId = runBlocking { api(owner).createFamily(CreateFamilyRequest(familyName)).id }
    private val ownerApi = api(owner)

    private fun children() = runBlocking { ownerApi.getChildDevicesByFamily(familyId) }
    private fun addChild(name: String) = runBlocking {
        // A random UUID on each call makes every child a distinct device. The server's reply
        // carries the pair code and the settings PIN that the tests read.
        ownerApi.registerChildDevice(RegisterChildDeviceRequest(familyId, name, UUID.randomUUID().toString(), "ANDROID_CHILD"))
    }

    /** Scrolls the screen's lazy list to [matcher] once a load has put it there. */
    private fun show(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the list has no such item, or while no single
        // scrollable node is on screen. runCatching turns that into false, so waitUntil retries
        // for up to ten seconds and only then fails.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(matcher) }.isSuccess
    }

    private fun tap(matcher: SemanticsMatcher) {
        show(matcher)
        compose.onNode(matcher).performClick()
    }

    /**
     * For targets in a plain scrolling container, the node must already exist, so the wait comes
     * before performScrollTo.
     */
    private fun tapScrolled(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun openFamilyProfile() {
        signIn(owner)
        click(familyName)
        click("Группы")
        // This button appears only on the loaded profile, so waiting for it makes the later taps
        // land on that screen.
        waitForText("Сохранить название")
    }

    @Test
    fun addChildThenRefreshCodeAndPin() {
        openFamilyProfile()
        tap(hasText("Добавить ребёнка"))
        compose.onNodeWithText("Имя ребёнка").performTextInput("Маша")
        click("Создать код подключения")
        waitForText("Код для детского устройства создан")
        // single() also checks that the form created exactly one device.
        val created = children().single()
        assertEquals("Маша", created.childName)
        waitForText(created.pairCode!!)
        waitForText("PIN настроек: ${created.settingsPin}")

        click("Обновить код")
        // The server is checked first, because the screen keeps the old code until a new one is
        // stored. The new code must then reach the screen.
        waitForServer { children().single().pairCode != created.pairCode }
        waitForText(children().single().pairCode!!)
        click("↻")
        waitForServer { children().single().settingsPin != created.settingsPin }
        waitForText("PIN настроек: ${children().single().settingsPin}")
    }

    @Test
    fun childCardTrackingOffOnThenDelete() {
        val child = addChild("Петя")
        openFamilyProfile()
        tap(hasText("Петя"))
        waitForText("Карточка ребёнка")
        waitForText("Трекинг: включён")

        tapScrolled("Отключить трекинг")
        waitForText("Трекинг: выключен")
        assertFalse(children().single().trackingEnabled)
        tapScrolled("Включить трекинг")
        waitForText("Трекинг: включён")
        assertTrue(children().single().trackingEnabled)

        tapScrolled("Удалить устройство")
        // The second "Удалить" confirms the deletion, and the device is gone only after it.
        click("Удалить")
        show(hasText("Устройства детей ещё не добавлены."))
        assertTrue(children().none { it.id == child.id })
    }

    @Test
    fun linkThisPhoneWithCodeThenUnlockSettingsWithPin() {
        val child = addChild("Оля")
        val code = child.pairCode!!
        val pin = child.settingsPin!!
        click("Это устройство ребёнка")
        // Picks a code that cannot match: a real code of "000000" gets "111111", and any other
        // gets "000000". The first attempt therefore always fails.
        compose.onNodeWithText("Код подключения").performTextInput(if (code == "000000") "111111" else "000000")
        tapScrolled("Подключить")
        waitForText("Ошибка:", substring = true)
        // A failed claim must leave the form in place for another try.
        compose.onNodeWithText("Код подключения").assertExists()

        compose.onNodeWithText("Код подключения").performTextReplacement(code)
        tapScrolled("Подключить")
        waitForText("Устройство подключено")
        waitForText("Ребёнок: Оля")
        // The server clears the pair code once it is claimed, so the same code cannot link a
        // second phone.
        assertEquals(null, children().single().pairCode)

        // The same trick as for the code: a PIN of "0000" is tried as "1111", and any other PIN as
        // "0000".
        compose.onNodeWithText("PIN-код настроек").performTextInput(if (pin == "0000") "1111" else "0000")
        tapScrolled("Открыть настройки")
        waitForText("Ошибка: Неверный PIN-код")
        compose.onNodeWithText("PIN-код настроек").performTextReplacement(pin)
        tapScrolled("Открыть настройки")
        waitForText("Настройки открыты")

        // A phone linked as a child opens on the child-device screen.
        compose.activityRule.scenario.recreate()
        waitForText("Устройство подключено")
    }

    @Test
    fun registerThisPhoneThenDeactivateActivateAndDeleteADevice() {
        runBlocking {
            ownerApi.registerParentDevice("tablet-uuid", RegisterParentDeviceRequest(familyId, "tablet-uuid", "Планшет", "ANDROID"))
        }
        // Lists the owner's parent devices in this family, queried with the tablet's uuid.
        fun mine() = runBlocking { ownerApi.getMyParentDevices(familyId, "tablet-uuid") }
        openFamilyProfile()
        tap(hasText("Открыть мои устройства"))
        // Matches nodes whose parent holds "Текущее устройство", meaning controls inside the
        // current phone's card rather than the tablet's.
        val thisPhone = hasParent(hasText("Текущее устройство"))
        // Opening the screen registered this phone beside the tablet.
        tap(hasText("Отключить") and thisPhone)
        // The phone's uuid is read from the app so that its server record can be told apart from
        // the tablet's.
        val phoneUuid = DeviceIdentity.currentDeviceUuid(compose.activity)
        waitForServer { mine().single { it.deviceUuid == phoneUuid }.active.not() }
        // The reload registers this phone again and must keep it off.
        tap(hasText("Включить") and thisPhone)
        waitForServer { mine().single { it.deviceUuid == phoneUuid }.active }

        // Restricting the match to a parent with "Планшет" limits the delete to the tablet's card.
        tap(hasText("Удалить") and hasParent(hasText("Планшет")))
        // Both conditions must hold together: the tablet is gone and the current phone's card is
        // still shown. An emptied screen therefore does not pass.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Планшет").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Текущее устройство").fetchSemanticsNodes().isNotEmpty()
        }
        // Exactly the phone's uuid is left, as a one-element list.
        assertEquals(listOf(phoneUuid), mine().map { it.deviceUuid })
    }
}
