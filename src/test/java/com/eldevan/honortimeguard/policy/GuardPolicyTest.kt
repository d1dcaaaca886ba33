/*
 * Pins down GuardPolicy's daily planning and status rules using plain values, with no Android
 * runtime involved. Yesterday's overrun is rounded up to whole minutes and carried over only from
 * a record of the same mode. The deduction cannot push the plan below the daily minimum. Status
 * follows the minutes used against the quota and the cap, and FINISHED stays once it is reached.
 */
package com.eldevan.honortimeguard.policy

import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.settings.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class GuardPolicyTest {
    private fun yesterday(quotaMinutes: Int, overrunMillis: Long) =
        DailyUsageEntity("2026-01-01", quotaMinutes, quotaMinutes + 30, 0L, overrunMillis, "FINISHED", null, null, false, 0L)

    @Test
    fun overrunIsDeductedInWholeMinutesDownToTheFloor() {
        val settings = AppSettings(baseQuotaMinutes = 120, minimumDailyQuotaMinutes = 60)
        // 61 seconds rounds up to a 2-minute deduction, while 90 minutes is limited to 60 so the
        // plan stays at the 60-minute floor.
        assertEquals(DailyPlan(120, 2, 118), GuardPolicy.planForToday(settings, yesterday(120, 61_000L)))
        assertEquals(DailyPlan(120, 60, 60), GuardPolicy.planForToday(settings, yesterday(120, 90 * 60_000L)))
        assertEquals(0, GuardPolicy.planForToday(settings.copy(carryOverOverrunEnabled = false), yesterday(120, 61_000L)).deductedMinutes)
    }

    @Test
    fun onlyARecordOfTheSameModeCarriesOver() {
        val testMode = AppSettings(testModeEnabled = true, testQuotaMinutes = 10)
        // In these cases, mode is told apart by the record's quota: 360 does not match the
        // 10-minute test quota, so nothing carries over.
        assertEquals(0, GuardPolicy.planForToday(testMode, yesterday(360, 5 * 60_000L)).deductedMinutes)
        assertEquals(DailyPlan(10, 5, 5), GuardPolicy.planForToday(testMode, yesterday(10, 5 * 60_000L)))
        assertEquals(0, GuardPolicy.planForToday(AppSettings(), yesterday(10, 5 * 60_000L)).deductedMinutes)
    }

    @Test
    fun statusFollowsUsageForegroundAndThePreviousStatus() {
        val minute = 60_000L
        fun status(used: Long, foreground: Boolean, previous: GuardStatus = GuardStatus.NORMAL) =
            GuardPolicy.statusFor(used * minute, 120, 150, foreground, previous)
        // With quota 120 and cap 150, WARNING starts at 60 minutes, LAST_ROUND at the quota and
        // SAFE_CAP at the cap.
        assertEquals(GuardStatus.NORMAL, status(59, true))
        assertEquals(GuardStatus.WARNING, status(60, true))
        assertEquals(GuardStatus.LAST_ROUND, status(120, true))
        assertEquals(GuardStatus.SAFE_CAP, status(150, true))
        // Being out of the foreground at the quota finishes the day, and a previous FINISHED
        // status holds even with zero use.
        assertEquals(GuardStatus.FINISHED, status(120, false))
        assertEquals(GuardStatus.FINISHED, status(0, true, GuardStatus.FINISHED))
    }
}
