/*
 * Keeps at most one pending daily report job in WorkManager, timed to the configured hour and
 * minute. Each call either cancels that job when reporting is off or replaces any pending one with
 * a fresh one-shot request. Calling it again after a settings change therefore reschedules the
 * report instead of adding a second one.
 */
package com.eldevan.honortimeguard.report

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.eldevan.honortimeguard.settings.AppSettings
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

object ReportScheduler {
    private const val UNIQUE_DAILY_REPORT = "daily-parent-report"

    fun scheduleDailyReport(context: Context, settings: AppSettings) {
        val workManager = WorkManager.getInstance(context)
        if (!settings.reportEnabled) {
            workManager.cancelUniqueWork(UNIQUE_DAILY_REPORT)
            return
        }

        val delayMillis = millisUntilNext(settings.reportHour, settings.reportMinute)
        // This is a one-shot request, not a periodic one, and its delay is measured from the clock
        // at the moment of scheduling.
        val request = OneTimeWorkRequest.Builder(DailyReportWorker::class.java)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        workManager.enqueueUniqueWork(UNIQUE_DAILY_REPORT, ExistingWorkPolicy.REPLACE, request)
    }

    private fun millisUntilNext(hour: Int, minute: Int): Long {
        val now = LocalDateTime.now()
        var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // If today's time has passed or is exactly now, it moves to tomorrow, so at 22:40 with a
        // 22:30 report, the next run is tomorrow at 22:30.
        if (!next.isAfter(now)) next = next.plusDays(1)
        // Only delays under a minute are changed: at 22:29:30 with a 22:30 report, the 30-second
        // delay is raised to 60 seconds.
        return Duration.between(now, next).toMillis().coerceAtLeast(60_000L)
    }
}
