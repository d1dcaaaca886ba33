/*
 * Runs DailyReportWorker against an in-process GreenMail SMTP server. It checks the mail the
 * worker sends, the log row it writes and the next run it enqueues, and it also checks
 * DailyReportBuilder's text directly. The @Before step starts the server and points the app's
 * settings at it with report mail on, so every worker run in these tests sends to the local
 * server. The DAO seeds today's usage row and then reads the report log back.
 */
package com.eldevan.honortimeguard.report

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.app
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.util.TimeText
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DailyReportTest {
    private val app = app()
    private val dao = app.database.guardDao()
    private val today = TimeText.today()
    /**
     * dynamicPort lets GreenMail take a free port, which is why the settings below read
     * greenMail.smtp.port after start instead of using a fixed number.
     */
    private val greenMail = GreenMail(ServerSetupTest.SMTP.dynamicPort())

    @Before
    fun startSmtp() {
        // The server has to be running before a user is added and before its port is copied into
        // the settings.
        greenMail.start()
        // These credentials match smtpUsername and smtpPassword below so the worker's login
        // succeeds; smtpStartTls is false because the test server speaks plain SMTP.
        greenMail.setUser("guard@example.com", "guard", "secret")
        app.settingsRepository.update {
            it.copy(
                reportEnabled = true, parentEmail = "parent@example.com", smtpHost = "127.0.0.1",
                smtpPort = greenMail.smtp.port, smtpUsername = "guard", smtpPassword = "secret", smtpStartTls = false,
            )
        }
    }

    @After
    fun stopSmtp() = greenMail.stop()

    /**
     * Builds the worker directly from the app context and awaits doWork, so the test gets its
     * Result without WorkManager scheduling it.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder.from(app, DailyReportWorker::class.java).build().doWork() }

    @Test
    fun theWorkerMailsTodaysReportLogsItAndSchedulesTheNext() {
        val record = DailyUsageEntity(today, 120, 150, 130 * 60_000L, 10 * 60_000L, "FINISHED", 1L, 2L, false, 2L)
        runBlocking { dao.upsertDailyUsage(record) }
        assertEquals(ListenableWorker.Result.success(), runWorker())

        val message = greenMail.receivedMessages.single()
        assertEquals("parent@example.com", message.allRecipients.single().toString())
        assertEquals("守麟今日游戏安排 $today", message.subject)
        // The body is compared with the builder's own output for the same record and settings,
        // with CRLF line ends turned into LF and the trailing newline trimmed.
        val expected = DailyReportBuilder.build(today, record, app.settingsRepository.current())
        assertEquals(expected, (message.content as String).replace("\r\n", "\n").trimEnd())
        val log = runBlocking { dao.getRecentReports(10) }.single()
        assertEquals(listOf(today, "daily", "发送成功"), listOf(log.date, log.type, log.message))
        assertTrue(log.success)
        // The worker itself enqueues the following run under this unique name, and ENQUEUED shows
        // it is waiting.
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily-parent-report").get()
        assertEquals(WorkInfo.State.ENQUEUED, next.single().state)
    }

    @Test
    fun aMissingAddressFailsWithItsOwnMessageAndIsLogged() {
        app.settingsRepository.update { it.copy(parentEmail = "") }
        // Even a failed send returns success, so the failure appears only as a log row and
        // WorkManager does not retry it.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val log = runBlocking { dao.getRecentReports(10) }.single()
        assertFalse(log.success)
        assertEquals("未填写接收邮箱", log.message)
        assertTrue(greenMail.receivedMessages.isEmpty())
    }

    @Test
    fun theReportShowsOverrunOnlyPastFiveMinutes() {
        val settings = AppSettings(childName = "小宇")
        // A null record still yields a report, with a no-record line that names the child from
        // settings.
        assertTrue("今日没有统计到小宇的游戏记录。" in DailyReportBuilder.build(today, null, settings))
        // Builds a report for a record that differs only in its overrun and returns the first line
        // starting with the overrun label.
        fun overrunLine(overrunMillis: Long) = DailyReportBuilder.build(
            today, DailyUsageEntity(today, 60, 90, 0L, overrunMillis, "FINISHED", null, null, false, 0L), settings
        ).lines().first { it.startsWith("计划外时长") }
        // 300_000 ms is exactly five minutes and shows as none, while 300_001 ms shows as 5
        // minutes, so only an overrun strictly above five minutes is reported, in whole minutes.
        assertEquals("计划外时长：无", overrunLine(300_000L))
        assertEquals("计划外时长：5分钟", overrunLine(300_001L))
    }
}
