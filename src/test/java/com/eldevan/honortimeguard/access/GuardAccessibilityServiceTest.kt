/*
 * Drives GuardAccessibilityService with window-change events on a day already stored as
 * LAST_ROUND, and checks the day row and logs it writes. Switching to the launcher must close the
 * day as FINISHED with a single GAME_EXITED log. Reopening the game must then press Home and add
 * RESTRICTION_TRIGGERED. A keyboard window over a game that usage stats still show in front must
 * leave both the day and the logs unchanged.
 */
package com.eldevan.honortimeguard.access

import android.accessibilityservice.AccessibilityService
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.app
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.eventually
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class GuardAccessibilityServiceTest {
    private val dao = app().database.guardDao()
    private val today = TimeText.today()

    /**
     * Only the event type and the package name are set on the event.
     */
    private fun windowOf(packageName: String) =
        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { this.packageName = packageName }

    private fun lastRound(now: Long) = runBlocking {
        // Stores 11 minutes used against a 10-minute quota, with the status LAST_ROUND and the
        // update time set to now.
        dao.upsertDailyUsage(DailyUsageEntity(today, 10, 12, 11 * 60_000L, 60_000L, "LAST_ROUND", now, null, false, now))
    }

    @Test
    fun leavingTheGameAfterTheSoftCapClosesTheDayAndReopeningGoesHome() {
        val now = System.currentTimeMillis()
        lastRound(now)
        val service = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()

        service.onAccessibilityEvent(windowOf("com.android.launcher3"))
        val closed = eventually { dao.getDailyUsage(today)?.takeIf { it.status == "FINISHED" } }
        // Closing the day keeps the stored 11 minutes as the used time.
        assertEquals(11 * 60_000L, closed.usedMillis)
        // The log is written just after the closed day.
        val logs = eventually { dao.getRecentGuardLogs(today, 10).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("GAME_EXITED"), logs.map { it.type })

        service.onAccessibilityEvent(windowOf("com.tencent.tmgp.sgame"))
        // Home is pressed asynchronously, so the test polls the global actions that the shadow
        // service records.
        eventually { shadowOf(service).globalActionsPerformed.takeIf { AccessibilityService.GLOBAL_ACTION_HOME in it } }
        // Logs come back newest first, so the restriction is listed before the earlier exit.
        assertEquals(
            listOf("RESTRICTION_TRIGGERED", "GAME_EXITED"),
            runBlocking { dao.getRecentGuardLogs(today, 10) }.map { it.type }
        )
    }

    @Test
    fun theKeyboardOverTheRunningGameLeavesTheDayOpen() {
        val now = System.currentTimeMillis()
        val usageStats = app().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Usage stats report the game in front since one second ago, so the keyboard window must
        // not be read as leaving the game.
        shadowOf(usageStats).addEvent("com.tencent.tmgp.sgame", now - 1_000L, UsageEvents.Event.MOVE_TO_FOREGROUND)
        lastRound(now)
        val service = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()

        service.onAccessibilityEvent(windowOf("com.android.inputmethod.latin"))
        // The expected outcome is that nothing changes, so there is nothing to poll for and a
        // fixed wait is used instead.
        Thread.sleep(500)
        assertEquals("LAST_ROUND", runBlocking { dao.getDailyUsage(today) }!!.status)
        assertEquals(emptyList<String>(), runBlocking { dao.getRecentGuardLogs(today, 10) }.map { it.type })
    }
}
