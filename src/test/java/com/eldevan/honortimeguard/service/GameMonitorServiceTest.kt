/*
 * Drives GameMonitorService under Robolectric. The shadowed usage history puts the game in front
 * eleven minutes ago, and test-mode settings give a 10-minute quota and 2 protection minutes. With
 * usage access granted, the service has to write today's row and one soft-limit reminder, and a
 * second instance must not repeat the notification. Without access, it writes only a permission
 * reminder and no usage row. The service works asynchronously, so checks wait with eventually
 * before reading the DAO.
 */
package com.eldevan.honortimeguard.service

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.app
import com.eldevan.honortimeguard.eventually
import com.eldevan.honortimeguard.text.ChildFacingCopy
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class GameMonitorServiceTest {
    private val app = app()
    private val dao = app.database.guardDao()
    private val today = TimeText.today()

    @Before
    fun gameInFrontForElevenMinutes() {
        val usageStats = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // A foreground event eleven minutes back puts play about one minute past the 10-minute
        // test quota.
        shadowOf(usageStats).addEvent(
            "com.tencent.tmgp.sgame",
            System.currentTimeMillis() - 11 * 60_000L,
            UsageEvents.Event.MOVE_TO_FOREGROUND
        )
        app.settingsRepository.update {
            // A 10-minute quota plus 2 protection minutes gives the hard cap of 12 asserted below.
            it.copy(testModeEnabled = true, testQuotaMinutes = 10, testMaxProtectionMinutes = 2)
        }
    }

    /**
     * Sets the usage-stats app op for this app's own uid and package, which is how the tests grant
     * or withhold usage access.
     */
    private fun usageAccess(mode: Int) {
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    @Test
    fun tickRecordsTodayAndRemindsOncePerStage() {
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Counts posted notifications whose title equals the plan-reached title with the test-mode
        // suffix.
        fun planReached() = shadowOf(notifications).allNotifications.filter {
            it.extras.getString("android.title") == ChildFacingCopy.planReachedTitle("（测试模式）")
        }
        val first = Robolectric.buildService(GameMonitorService::class.java).create()
        // The reminder is shown just after its marker is written.
        eventually { planReached().takeIf { it.isNotEmpty() } }
        // Exactly one SOFT_LIMIT marker exists for today.
        assertEquals(1, runBlocking { dao.reminderCount(today, "SOFT_LIMIT") })
        first.destroy()
        val row = runBlocking { dao.getDailyUsage(today) }!!
        assertEquals("LAST_ROUND", row.status)
        assertEquals(12, row.hardCapMinutes)
        // Eleven minutes in front minus the 10-minute quota gives 60_000 ms; the upper bound of
        // 70_000 leaves room for the seconds that pass while the test runs.
        assertTrue(row.overrunMillis in 60_000L..70_000L)

        val second = Robolectric.buildService(GameMonitorService::class.java).create()
        // Waits until the second instance has rewritten the row, which shows it ticked; the
        // notification count then staying at 1 shows the stored marker stops a repeat.
        eventually { dao.getDailyUsage(today)?.takeIf { it.updatedAt > row.updatedAt } }
        second.destroy()
        assertEquals(1, planReached().size)
    }

    @Test
    fun withoutUsageAccessOnlyThePermissionReminderIsWritten() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val service = Robolectric.buildService(GameMonitorService::class.java).create()
        eventually { dao.reminderCount(today, "PERMISSION").takeIf { it > 0 } }
        service.destroy()
        // No usage row is created while access is missing.
        assertNull(runBlocking { dao.getDailyUsage(today) })
    }
}
