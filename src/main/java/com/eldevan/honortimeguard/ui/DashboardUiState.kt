/*
 * Holds, as one immutable value, everything the dashboard shows: settings, today's usage record,
 * guard and report logs, permission flags, installed game packages, and the overrun and deduction
 * figures.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.data.GuardLogEntity
import com.eldevan.honortimeguard.data.ReportLogEntity
import com.eldevan.honortimeguard.settings.AppSettings

/**
 * The defaults give an empty starting state; hasNotificationAccess starts true while every other
 * access flag starts false, and message stays null unless a copy sets it.
 */
data class DashboardUiState(
    val settings: AppSettings = AppSettings(),
    val todayRecord: DailyUsageEntity? = null,
    val guardLogs: List<GuardLogEntity> = emptyList(),
    val recentReports: List<ReportLogEntity> = emptyList(),
    val appVersion: String = "1.0.0",
    val todayReminderCount: Int = 0,
    val isGuardServiceRunning: Boolean = false,
    val hasUsageAccess: Boolean = false,
    val hasNotificationAccess: Boolean = true,
    val hasOverlayAccess: Boolean = false,
    val hasAccessibilityAccess: Boolean = false,
    val isHuaweiDevice: Boolean = false,
    val installedGamePackages: Set<String> = emptySet(),
    val yesterdayOverrunMillis: Long = 0L,
    val todayDeductedMinutes: Int = 0,
    val message: String? = null
)
