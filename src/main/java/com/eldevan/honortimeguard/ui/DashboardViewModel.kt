/*
 * Keeps one DashboardUiState snapshot for the dashboard and publishes it through a read-only
 * StateFlow. The snapshot is built from settings, today's and yesterday's usage rows, reminders,
 * logs, reports, permission checks and installed game packages. Refresh rebuilds it on the IO
 * dispatcher, and three things trigger it: each settings emission, a five-second polling loop, and
 * the end of every user action. Each action first writes through the settings repository, the DAO
 * or a remote/report helper, then calls refresh with a status message that stays shown until a
 * later message replaces it.
 */
package com.eldevan.honortimeguard.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldevan.honortimeguard.TimeGuardApp
import com.eldevan.honortimeguard.access.AccessibilityUtils
import com.eldevan.honortimeguard.data.GuardLogEntity
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.games.SupportedGames
import com.eldevan.honortimeguard.policy.GuardPolicy
import com.eldevan.honortimeguard.report.DailyReportBuilder
import com.eldevan.honortimeguard.report.EmailReporter
import com.eldevan.honortimeguard.report.ReportScheduler
import com.eldevan.honortimeguard.service.GameMonitorService
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.settings.effectiveProtectionMinutes
import com.eldevan.honortimeguard.sync.RemoteSyncManager
import com.eldevan.honortimeguard.sync.RemoteSyncScheduler
import com.eldevan.honortimeguard.usage.UsageStatsReader
import com.eldevan.honortimeguard.util.TimeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast assumes the process Application is TimeGuardApp; any other Application class fails
     * here at construction with ClassCastException.
     */
    private val app = application as TimeGuardApp
    private val usageStatsReader = UsageStatsReader(application)
    /**
     * Seeded with the current settings so the UI has a state to render before the first refresh
     * finishes.
     */
    private val _state = MutableStateFlow(DashboardUiState(settings = app.settingsRepository.current()))
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Every settings emission rebuilds the state, so settings changed elsewhere show up
            // without waiting for the next poll.
            app.settingsRepository.settings.collect {
                refresh()
            }
        }
        // Refresh immediately, then poll every five seconds
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled; delay is the cancellation
            // point. Polling catches changes that no flow signals here, such as granted
            // permissions, GameMonitorService.isRunning and rows written by other components.
            while (true) {
                refresh()
                delay(5_000)
            }
        }
    }

    fun saveSettings(settings: AppSettings) {
        app.settingsRepository.update { settings }
        // The schedulers read current() after the update, so they see the stored settings rather
        // than the argument object.
        ReportScheduler.scheduleDailyReport(getApplication<Application>(), app.settingsRepository.current())
        RemoteSyncScheduler.schedule(getApplication<Application>(), app.settingsRepository.current())
        if (app.settingsRepository.current().remoteSyncEnabled) {
            RemoteSyncScheduler.enqueueNow(getApplication<Application>())
        }
        viewModelScope.launch { refresh("设置已保存") }
    }

    fun pairRemote(baseUrl: String, pairingCode: String) {
        // The base URL is persisted before pairing starts; pair itself is given only the app and
        // the code.
        app.settingsRepository.update {
            it.copy(remoteBaseUrl = baseUrl)
        }
        viewModelScope.launch {
            val result = RemoteSyncManager.pair(app, pairingCode)
            // On success the returned string is shown as the message; on failure the exception
            // message is shown, or the fallback text if it is null.
            refresh(result.fold({ it }, { it.message ?: "设备绑定失败" }))
        }
    }

    fun syncRemoteNow() {
        viewModelScope.launch {
            val result = RemoteSyncManager.syncNow(app)
            refresh(result.message)
        }
    }

    fun acceptWelcome() {
        app.settingsRepository.update { it.copy(welcomeAccepted = true) }
        viewModelScope.launch { refresh() }
    }

    fun sendTestReport() {
        viewModelScope.launch {
            val today = TimeText.today()
            val settings = app.settingsRepository.current()
            val dao = app.database.guardDao()
            val usage = dao.getDailyUsage(today)
            val body = DailyReportBuilder.build(today, usage, settings)
            val result = EmailReporter().send(
                settings = settings,
                subject = "守麟今日游戏安排测试 $today",
                body = body
            )
            // A failed send shows the exception's message; otherwise the success text is shown.
            refresh(result.exceptionOrNull()?.message ?: "测试邮件发送成功")
        }
    }

    /**
     * Suspends, so callers need a coroutine. The row and log writes finish on IO before the sync
     * is enqueued and the state is refreshed.
     */
    suspend fun finishTodayForShare() {
        withContext(Dispatchers.IO) {
            val today = TimeText.today()
            val settings = app.settingsRepository.current()
            val dao = app.database.guardDao()
            val existing = dao.getDailyUsage(today)
            val yesterday = dao.getDailyUsage(TimeText.yesterday())
            val plan = GuardPolicy.planForToday(settings, yesterday)
            val now = System.currentTimeMillis()
            // An existing row keeps its usage figures and its first endedAt; only status and
            // updatedAt change. Otherwise a fresh row is created with zero usage, and its hard cap
            // is the plan quota plus the protection minutes, e.g. 60 + 15 = 75.
            val updated = if (existing != null) {
                existing.copy(
                    status = "FINISHED",
                    endedAt = existing.endedAt ?: now,
                    updatedAt = now
                )
            } else {
                DailyUsageEntity(
                    date = today,
                    quotaMinutes = plan.quotaMinutes,
                    hardCapMinutes = plan.quotaMinutes + settings.effectiveProtectionMinutes(),
                    usedMillis = 0L,
                    overrunMillis = 0L,
                    status = "FINISHED",
                    softCapReachedAt = null,
                    endedAt = now,
                    hardCapHit = false,
                    updatedAt = now
                )
            }
            dao.upsertDailyUsage(updated)
            // The log records usedMillis from the row just written, which is 0 when the row was
            // newly created.
            dao.insertGuardLog(
                GuardLogEntity(
                    date = today,
                    atMillis = now,
                    type = "USER_FINISHED",
                    message = "手动点击结束今天游戏并准备分享。",
                    usedMillis = updated.usedMillis,
                    isGameForeground = false
                )
            )
        }
        RemoteSyncScheduler.enqueueNow(getApplication<Application>())
        refresh("今日安排已完成，可以分享给微信")
    }

    /**
     * Reads everything first and then replaces the whole state in one assignment. Refreshes from
     * polling, settings and actions can overlap, and the last assignment wins. A null message
     * keeps whatever message is currently shown.
     */
    private suspend fun refresh(message: String? = null) = withContext(Dispatchers.IO) {
        val today = TimeText.today()
        val settings = app.settingsRepository.current()
        val dao = app.database.guardDao()
        val usage = dao.getDailyUsage(today)
        val yesterday = dao.getDailyUsage(TimeText.yesterday())
        val plan = GuardPolicy.planForToday(settings, yesterday)
        val reminders = dao.reminderCountForDate(today)
        val logs = dao.getRecentGuardLogs(today, 8)
        val reports = dao.getRecentReports(3)
        val overlay = Settings.canDrawOverlays(getApplication<Application>())
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices count as
        // granted.
        val notifications = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(getApplication<Application>(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Only games whose package lookup succeeds are kept; linkedSetOf preserves the order of
        // SupportedGames.all.
        val installedGames = SupportedGames.all
            .filter { isPackageInstalled(it.packageName) }
            .mapTo(linkedSetOf()) { it.packageName }
        _state.value = DashboardUiState(
            settings = settings,
            todayRecord = usage,
            guardLogs = logs,
            recentReports = reports,
            appVersion = appVersion(),
            todayReminderCount = reminders,
            isGuardServiceRunning = GameMonitorService.isRunning,
            hasUsageAccess = usageStatsReader.hasUsageAccess(),
            hasNotificationAccess = notifications,
            hasOverlayAccess = overlay,
            hasAccessibilityAccess = AccessibilityUtils.isServiceEnabled(getApplication<Application>()),
            isHuaweiDevice = isHuaweiOrHonor(),
            installedGamePackages = installedGames,
            yesterdayOverrunMillis = yesterday?.overrunMillis ?: 0L,
            todayDeductedMinutes = if (usage != null) {
                (plan.baseQuotaMinutes - usage.quotaMinutes).coerceAtLeast(0)
            } else {
                // With a row present, deducted minutes are base quota minus stored quota, floored
                // at zero: base 90 and stored 60 give 30, while stored 100 gives 0. Without a row,
                // the plan's own deduction is used.
                plan.deductedMinutes
            },
            message = message ?: _state.value.message
        )
    }

    /**
     * Returns "1.0.0" when versionName is null or the package lookup throws.
     */
    private fun appVersion(): String {
        return runCatching {
            getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0).versionName ?: "1.0.0"
        }.getOrDefault("1.0.0")
    }

    private fun isHuaweiOrHonor(): Boolean {
        // Lowercasing uses Locale.ROOT so matching does not depend on the device language. A
        // substring match on either manufacturer or brand is enough.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        val brand = Build.BRAND.orEmpty().lowercase(Locale.ROOT)
        return manufacturer.contains("huawei") ||
            manufacturer.contains("honor") ||
            brand.contains("huawei") ||
            brand.contains("honor")
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        // getPackageInfo throws for a package it cannot find, and runCatching turns that into
        // false.
        return runCatching {
            getApplication<Application>().packageManager.getPackageInfo(packageName, 0)
            true
        }.getOrDefault(false)
    }
}
