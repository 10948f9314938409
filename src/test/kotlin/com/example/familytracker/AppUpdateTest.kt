package com.example.familytracker

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import com.example.familytracker.stub.StubBackend
import com.example.familytracker.update.AppVersionReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The update prompt that MainActivity hosts, asking api/app/android/latest with the installed versionCode. */
class AppUpdateTest : AppTestBase() {
    private val installed get() = AppVersionReader.versionCode(compose.activity)

    /** The activity starts in the rule before the test body: publish, then start it again as the phone would. */
    private fun publishAndRestart(versionCode: Long, minSupported: Long = 0) {
        StubBackend.publishAndroidApp(
            versionCode, "2.0", minSupported, downloadUrl = "https://example.ru/app.apk",
            changelog = listOf("Новая карта", "Быстрее вход"),
        )
        compose.activityRule.scenario.recreate()
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The release is global to the JVM: leave the installed version published so later tests see no dialog. */
    @After
    fun publishInstalled() = StubBackend.publishAndroidApp(installed, "1.0")

    @Test
    fun newerVersionShowsChangelogAndOpensDownload() {
        publishAndRestart(installed + 1)
        waitForText("Доступна новая версия")
        assertTrue(shown("• Новая карта\n• Быстрее вход", substring = true) && shown("Позже"))
        click("Установить")
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.ru/app.apk", view.action to view.dataString)
    }

    @Test
    fun requiredVersionHidesLater() {
        publishAndRestart(installed + 1, minSupported = installed + 1)
        waitForText("Требуется обновление")
        assertTrue(shown("Установить") && !shown("Позже"))
    }

    @Test
    fun currentVersionShowsNone() {
        publishAndRestart(installed)
        waitForText("Email")
        // The check is one request on a real socket; give it time to answer before looking.
        Thread.sleep(1500)
        compose.waitForIdle()
        assertTrue(!shown("Установить") && !shown("Доступна новая версия") && !shown("Требуется обновление"))
    }
}
