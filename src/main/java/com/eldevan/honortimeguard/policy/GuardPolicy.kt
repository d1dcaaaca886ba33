/*
 * Turns settings and yesterday's usage record into today's quota plan, and sorts current usage
 * into a GuardStatus. planForToday subtracts yesterday's overrun but caps the deduction so the
 * quota never drops below a floor. statusFor checks its cases in a fixed order, and once FINISHED
 * the status stays FINISHED. shouldBlockLaunch blocks a launch only in FINISHED.
 */
package com.eldevan.honortimeguard.policy

import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.settings.effectiveQuotaMinutes
import kotlin.math.ceil

object GuardPolicy {
    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE

    fun planForToday(settings: AppSettings, yesterday: DailyUsageEntity?): DailyPlan {
        val base = settings.effectiveQuotaMinutes()
        // In test mode the floor is one minute; otherwise it is the configured minimum, capped at
        // base so the floor never exceeds base.
        val floor = if (settings.testModeEnabled) 1 else settings.minimumDailyQuotaMinutes.coerceAtMost(base)
        // Only carry over from a record made in the same mode (test quotas are under an hour)
        val eligibleYesterday = yesterday != null && if (settings.testModeEnabled) {
            yesterday.quotaMinutes < 60
        } else {
            yesterday.quotaMinutes >= 60
        }
        val requestedDeduction = if (settings.carryOverOverrunEnabled && eligibleYesterday &&
            yesterday != null && yesterday.overrunMillis > 0L
        ) {
            // Overrun rounds up to whole minutes, so 61,000 ms becomes 2.
            ceil(yesterday.overrunMillis / MINUTE.toDouble()).toInt()
        } else {
            0
        }
        // Example: base 120, floor 60 and a 90-minute overrun give deducted 60 and quota 60.
        val deducted = requestedDeduction.coerceAtMost((base - floor).coerceAtLeast(0))
        return DailyPlan(base, deducted, base - deducted)
    }

    /**
     * Passing null means no carry-over is ever applied.
     */
    fun quotaForToday(settings: AppSettings): Int = planForToday(settings, null).quotaMinutes

    fun statusFor(
        usedMillis: Long,
        quotaMinutes: Int,
        hardCapMinutes: Int,
        isGameForeground: Boolean,
        previousStatus: GuardStatus,
    ): GuardStatus {
        val quotaMillis = quotaMinutes * MINUTE
        if (previousStatus == GuardStatus.FINISHED) return GuardStatus.FINISHED
        // With the game in the foreground, passing the quota gives SAFE_CAP or LAST_ROUND instead.
        if (usedMillis >= quotaMillis && !isGameForeground) return GuardStatus.FINISHED

        val hardCapMillis = hardCapMinutes * MINUTE
        if (usedMillis >= hardCapMillis && isGameForeground) return GuardStatus.SAFE_CAP
        if (usedMillis >= quotaMillis && isGameForeground) return GuardStatus.LAST_ROUND
        // Example: quota 120 and 70 minutes used leave 50, so WARNING.
        if ((quotaMillis - usedMillis) <= HOUR) return GuardStatus.WARNING
        return GuardStatus.NORMAL
    }

    fun shouldBlockLaunch(status: GuardStatus): Boolean = status == GuardStatus.FINISHED
}
