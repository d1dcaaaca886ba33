/*
 * Builds the app-wide Room database and settings repository when the process starts, then
 * schedules the daily report and remote sync from the current settings. Other components reach
 * both through this Application instance.
 */
package com.eldevan.honortimeguard

import android.app.Application
import androidx.room.Room
import com.eldevan.honortimeguard.data.AppDatabase
import com.eldevan.honortimeguard.report.ReportScheduler
import com.eldevan.honortimeguard.settings.SettingsRepository
import com.eldevan.honortimeguard.sync.RemoteSyncScheduler

class TimeGuardApp : Application() {
    lateinit var database: AppDatabase
        private set

    lateinit var settingsRepository: SettingsRepository
        private set

    override fun onCreate() {
        super.onCreate()
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "honor-time-guard.db"
        )
            .fallbackToDestructiveMigration()
            .build()
        // Must be assigned before the two scheduling calls below, since both read its current
        // settings.
        settingsRepository = SettingsRepository(applicationContext)
        ReportScheduler.scheduleDailyReport(applicationContext, settingsRepository.current())
        RemoteSyncScheduler.schedule(applicationContext, settingsRepository.current())
    }
}
