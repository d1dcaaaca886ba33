/*
 * Launches MainActivity under Robolectric and checks the dashboard, the remembered welcome panel,
 * the password-gated settings form and the finish-and-share flow. The launch helper writes
 * welcomeAccepted before setup, so the activity reads that state when it builds its views. The
 * view helpers use findViewById with !!, so a missing view fails the test at once instead of
 * giving a false result.
 */
package com.eldevan.honortimeguard.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.R
import com.eldevan.honortimeguard.app
import com.eldevan.honortimeguard.eventually
import com.eldevan.honortimeguard.service.GameMonitorService
import com.eldevan.honortimeguard.settings.SettingsRepository
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.util.TimeText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app = app()

    /**
     * Settings are written before setup, which runs the activity through create, start and resume.
     */
    private fun launch(welcomeAccepted: Boolean = true): MainActivity {
        app.settingsRepository.update { it.copy(welcomeAccepted = welcomeAccepted) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * isShown is true only when the view and every one of its ancestors are visible, so a hidden
     * panel hides its children too.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.isShown
    private fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun launchStartsTheMonitorAndShowsTheDashboard() {
        val activity = launch()
        // Launching starts GameMonitorService; the shadow app records started services in order.
        assertEquals(GameMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(ChildFacingCopy.appName, activity.findViewById<TextView>(R.id.app_name)!!.text.toString())
        // The status text is filled asynchronously, so this waits until it is no longer empty.
        val status = eventually { activity.findViewById<TextView>(R.id.status)!!.text.toString().ifEmpty { null } }
        assertEquals("当前状态：等待统计", status)
        // The usage access prompt is visible because this test grants no usage access.
        assertTrue(activity.shown(R.id.usage_access))
        // Launching alone writes no reminders for today.
        assertEquals(0, runBlocking { app.database.guardDao().reminderCountForDate(TimeText.today()) })
    }

    @Test
    fun theWelcomeButtonIsRemembered() {
        val activity = launch(welcomeAccepted = false)
        assertTrue(activity.shown(R.id.welcome_panel))
        activity.click(R.id.welcome_button)
        eventually { activity.shown(R.id.dashboard_panel).takeIf { it } }
        // A new repository reads from storage, so this shows the acceptance was saved.
        assertTrue(SettingsRepository(app).current().welcomeAccepted)
    }

    @Test
    fun settingsOpenOnlyWithTheParentPasswordAndSaveNormalised() {
        val activity = launch()
        val password = activity.findViewById<EditText>(R.id.password)!!
        password.setText("000000")
        activity.click(R.id.open_settings)
        assertEquals("家长密码不正确", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.shown(R.id.settings_form))

        // 123456 opens the form without any password being set here, so it is the password in
        // effect for a fresh install in these tests.
        password.setText("123456")
        activity.click(R.id.open_settings)
        val form = activity.findViewById<LinearLayout>(R.id.settings_form)!!
        assertTrue(form.isShown)
        (0 until form.childCount).map(form::getChildAt).filterIsInstance<EditText>()
            .first { it.hint == "每日游戏计划（分钟）" }
            .setText("30")
        activity.click(R.id.save_settings)
        assertEquals(60, SettingsRepository(app).current().baseQuotaMinutes)
    }

    @Test
    fun finishAndShareClosesTheDayAndSharesItsImage() {
        val activity = launch()
        activity.click(R.id.finish_share)
        // Waits for the chooser, which is started only after the image is ready.
        val chooser = eventually { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The single-argument getParcelableExtra is deprecated on newer API levels but still works
        // here.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image is shared through a content URI, not a file path.
        assertEquals("content", uri.scheme)
        val today = TimeText.today()
        // The PNG is written to the cache under a name carrying today's date, and the day's row is
        // marked FINISHED.
        assertTrue(File(app.cacheDir, "shared_results/honor_time_result_$today.png").length() > 0)
        assertEquals("FINISHED", runBlocking { app.database.guardDao().getDailyUsage(today) }!!.status)
    }
}
