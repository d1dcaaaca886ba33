/*
 * A WorkManager job that emails today's report. On the IO dispatcher it reads the settings and
 * today's record and builds the body with DailyReportBuilder. It then sends the report through
 * EmailReporter, saves a report-log row with the result and shows a notification. It then calls
 * ReportScheduler to schedule the daily report again.
 */
package com.eldevan.honortimeguard.report

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.eldevan.honortimeguard.TimeGuardApp
import com.eldevan.honortimeguard.data.ReportLogEntity
import com.eldevan.honortimeguard.notify.GuardNotifier
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DailyReportWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as TimeGuardApp
        val settings = app.settingsRepository.current()
        val dao = app.database.guardDao()
        val today = TimeText.today()
        val record = dao.getDailyUsage(today)
        val subject = "守麟今日游戏安排 $today"
        val body = DailyReportBuilder.build(today, record, settings)
        val result = EmailReporter().send(settings, subject, body)
        // On success, or on a failure that has no exception message, the fixed success text is
        // used.
        val message = result.exceptionOrNull()?.message ?: "发送成功"

        dao.insertReportLog(
            ReportLogEntity(
                date = today,
                type = "daily",
                sentAt = System.currentTimeMillis(),
                success = result.isSuccess,
                message = message,
            )
        )
        GuardNotifier(applicationContext).showReport(
            title = if (result.isSuccess) "报告已发送" else "报告发送失败",
            message = message,
        )
        ReportScheduler.scheduleDailyReport(applicationContext, settings)
        // Returns success whatever the send result, so WorkManager gets no retry request. A
        // failure shows up only in the log row and the notification.
        Result.success()
    }
}
