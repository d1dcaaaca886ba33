/*
 * Per-day usage row comparing time used against the day's quota and hard cap.
 */
package com.eldevan.honortimeguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * date is the primary key, so upsertDailyUsage replaces a day's whole row.
 */
@Entity(tableName = "daily_usage")
data class DailyUsageEntity(
    @PrimaryKey val date: String,
    val quotaMinutes: Int,
    val hardCapMinutes: Int,
    val usedMillis: Long,
    val overrunMillis: Long,
    val status: String,
    val softCapReachedAt: Long?,
    val endedAt: Long?,
    val hardCapHit: Boolean,
    val updatedAt: Long
)
