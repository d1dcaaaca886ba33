/*
 * Room database holding the four guard tables, all reached through one GuardDao; schema version 2,
 * with no schema export.
 */
package com.eldevan.honortimeguard.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ReminderMarkerEntity::class, ReportLogEntity::class, DailyUsageEntity::class, GuardLogEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun guardDao(): GuardDao
}
