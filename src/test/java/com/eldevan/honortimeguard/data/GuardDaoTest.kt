/*
 * Checks that pruning keeps only the given number of report logs with the newest sentAt, whatever
 * order they were inserted in.
 */
package com.eldevan.honortimeguard.data

import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.app
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class GuardDaoTest {
    @Test
    fun pruningKeepsTheNewestReports() = runBlocking {
        val dao = app().database.guardDao()
        listOf(3L, 1L, 4L, 2L).forEach { sentAt ->
            dao.insertReportLog(ReportLogEntity(date = "2026-01-0$sentAt", type = "daily", sentAt = sentAt, success = true, message = "ok"))
        }
        dao.pruneReportLogs(2)
        // Inserting 3, 1, 4, 2 and keeping two leaves 4 and 3, returned newest first.
        assertEquals(listOf(4L, 3L), dao.getRecentReports(10).map { it.sentAt })
    }
}
