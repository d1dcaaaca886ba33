package com.eldevan.honortimeguard.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GuardDao {
    /**
     * Counts every stage marked for the date, or 0 when none.
     */
    @Query("SELECT COUNT(*) FROM reminder_markers WHERE date = :date")
    suspend fun reminderCountForDate(date: String): Int

    /**
     * Yields only 0 or 1, since (date, stage) is the primary key.
     */
    @Query("SELECT COUNT(*) FROM reminder_markers WHERE date = :date AND stage = :stage")
    suspend fun reminderCount(date: String, stage: String): Int

    /**
     * An existing (date, stage) marker is overwritten, updating triggeredAt instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun markReminder(entity: ReminderMarkerEntity)

    @Insert
    suspend fun insertReportLog(entity: ReportLogEntity)

    @Query("SELECT * FROM report_logs ORDER BY sentAt DESC LIMIT :limit")
    suspend fun getRecentReports(limit: Int): List<ReportLogEntity>

    /**
     * Keeps only the newest :keep report rows. With keep 0 the subquery returns nothing, so every
     * report row is deleted.
     */
    @Query(
        "DELETE FROM report_logs WHERE id NOT IN (" +
            "SELECT id FROM report_logs ORDER BY sentAt DESC LIMIT :keep" +
            ")"
    )
    suspend fun pruneReportLogs(keep: Int)

    @Query("SELECT * FROM daily_usage WHERE date = :date LIMIT 1")
    suspend fun getDailyUsage(date: String): DailyUsageEntity?

    @Query("SELECT * FROM daily_usage WHERE date = :date LIMIT 1")
    fun observeDailyUsage(date: String): Flow<DailyUsageEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDailyUsage(entity: DailyUsageEntity)

    /**
     * Compares and orders date as text, returning up to limit earlier days, latest first.
     */
    @Query("SELECT * FROM daily_usage WHERE date < :date ORDER BY date DESC LIMIT :limit")
    suspend fun getRecentBefore(date: String, limit: Int): List<DailyUsageEntity>

    @Insert
    suspend fun insertGuardLog(entity: GuardLogEntity)

    /**
     * Newest entries for the one date come first.
     */
    @Query("SELECT * FROM guard_logs WHERE date = :date ORDER BY atMillis DESC LIMIT :limit")
    suspend fun getRecentGuardLogs(date: String, limit: Int): List<GuardLogEntity>
}
