/*
 * Pairs this device with a parent-side sync server and then periodically pushes recent daily usage
 * and permission state, taking back any settings the server returns. Pairing stores the returned
 * device id, token and family name, merges the remote settings, then schedules recurring sync and
 * queues one run at once. Each sync sends the known settings revision with the records, merges the
 * reply through the same revision check, and writes a report log. Failures become a SyncOutcome
 * whose retryable flag comes from the error type.
 */
package com.eldevan.honortimeguard.sync

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.eldevan.honortimeguard.TimeGuardApp
import com.eldevan.honortimeguard.access.AccessibilityUtils
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.data.ReportLogEntity
import com.eldevan.honortimeguard.service.GameMonitorService
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.usage.UsageStatsReader
import com.eldevan.honortimeguard.util.TimeText
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object RemoteSyncManager {
    suspend fun pair(app: TimeGuardApp, pairingCode: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val settings = app.settingsRepository.current()
            require(settings.remoteBaseUrl.isNotBlank()) { "请先填写同步服务地址" }
            require(pairingCode.isNotBlank()) { "请输入家长端生成的设备绑定码" }
            // Trim, uppercase and drop dashes, so " ab-12-cd " is sent as "AB12CD".
            val normalizedCode = pairingCode.trim().uppercase().replace("-", "")
            val payload = JSONObject()
                .put("pairing_code", normalizedCode)
                .put("device_name", deviceName())
                .put("child_name", settings.childName)
                .put("app_version", appVersion(app))
            val result = RemoteSyncClient().pair(settings.remoteBaseUrl, payload)
            // Credentials and remoteSyncEnabled are set first; the revision check then compares
            // against the stored revision, which this copy leaves unchanged.
            app.settingsRepository.update { current ->
                applyRemoteSettings(
                    current.copy(
                        remoteSyncEnabled = true,
                        remoteDeviceId = result.deviceId,
                        remoteDeviceToken = result.deviceToken,
                        remoteFamilyName = result.familyName
                    ),
                    result.settings
                )
            }
            // Settings are read again after the update so the scheduler sees the new token and the
            // enabled flag.
            RemoteSyncScheduler.schedule(app, app.settingsRepository.current())
            RemoteSyncScheduler.enqueueNow(app)
            "已绑定${result.familyName}，守麟会自动同步每日结果"
        }
    }

    suspend fun syncNow(app: TimeGuardApp): SyncOutcome = withContext(Dispatchers.IO) {
        val settings = app.settingsRepository.current()
        // Sync being off is reported as a non-retryable success, so callers have nothing to retry.
        if (!settings.remoteSyncEnabled || settings.remoteDeviceToken.isBlank()) {
            return@withContext SyncOutcome(success = true, retryable = false, message = "家长端同步未开启")
        }
        runCatching {
            val dao = app.database.guardDao()
            val today = TimeText.today()
            // Today's row goes first and the earlier rows follow; distinctBy keeps the first row
            // for each date, so today's own row wins over any duplicate.
            val records = buildList {
                dao.getDailyUsage(today)?.let(::add)
                addAll(dao.getRecentBefore(today, 6))
            }.distinctBy { it.date }
            val payload = JSONObject()
                .put("app_version", appVersion(app))
                .put("child_name", settings.childName)
                .put("known_settings_revision", settings.remoteSettingsRevision)
                .put("permissions", permissionPayload(app))
                .put("records", recordsPayload(app, records))
            val result = RemoteSyncClient().sync(settings.remoteBaseUrl, settings.remoteDeviceToken, payload)
            // Taken after the server replies; lastRemoteSyncAt only moves on a successful
            // sync.
            val now = System.currentTimeMillis()
            app.settingsRepository.update { current ->
                applyRemoteSettings(current, result.settings).copy(lastRemoteSyncAt = now)
            }
            writeLog(app, success = true, message = "家长端同步成功")
            SyncOutcome(success = true, retryable = false, message = "家长端同步成功")
        }.getOrElse { error ->
            val retryable = (error as? RemoteApiException)?.retryable ?: (error is IOException)
            val message = error.message ?: "家长端同步失败"
            // Failures are logged with the error message, or with the fallback text when the
            // message is null.
            writeLog(app, success = false, message = message)
            SyncOutcome(success = false, retryable = retryable, message = message)
        }
    }

    /**
     * Builds one JSON object per record, in input order, running one reminder-count query per
     * date.
     */
    internal suspend fun recordsPayload(app: TimeGuardApp, records: List<DailyUsageEntity>): JSONArray {
        val array = JSONArray()
        val dao = app.database.guardDao()
        records.forEach { usage ->
            array.put(
                JSONObject()
                    .put("date", usage.date)
                    .put("quota_minutes", usage.quotaMinutes)
                    .put("hard_cap_minutes", usage.hardCapMinutes)
                    .put("used_millis", usage.usedMillis)
                    .put("overrun_millis", usage.overrunMillis)
                    .put("reminder_count", dao.reminderCountForDate(usage.date))
                    .put("status", usage.status)
                    .put("entered_last_round", usage.softCapReachedAt != null)
                    .put("ended_normally", usage.endedAt != null)
                    .put("hard_cap_hit", usage.hardCapHit)
                    .put("updated_at_millis", usage.updatedAt)
            )
        }
        return array
    }

    internal fun permissionPayload(app: TimeGuardApp): JSONObject {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions count as
        // granted.
        val notificationGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return JSONObject()
            .put("service_running", GameMonitorService.isRunning)
            .put("usage_access", UsageStatsReader(app).hasUsageAccess())
            .put("notification_access", notificationGranted)
            .put("overlay_access", Settings.canDrawOverlays(app))
            .put("accessibility_access", AccessibilityUtils.isServiceEnabled(app))
    }

    /**
     * Only the listed policy fields and the revision are overwritten; credentials and other fields
     * keep their current values. An equal revision is applied again: with a current value of 5,
     * remote 5 is applied and remote 4 returns current unchanged.
     */
    internal fun applyRemoteSettings(current: AppSettings, remote: RemoteSettingsPayload): AppSettings {
        // Remote settings older than the revision already applied are ignored.
        if (remote.revision < current.remoteSettingsRevision) return current
        return current.copy(
            baseQuotaMinutes = remote.baseQuotaMinutes,
            maxProtectionMinutes = remote.maxProtectionMinutes,
            remindersEnabled = remote.remindersEnabled,
            overlayEnabled = remote.overlayEnabled,
            carryOverOverrunEnabled = remote.carryOverOverrunEnabled,
            minimumDailyQuotaMinutes = remote.minimumDailyQuotaMinutes,
            strictAdjustedPlanExitEnabled = remote.strictAdjustedPlanExitEnabled,
            remoteSettingsRevision = remote.revision
        )
    }

    /**
     * Every call inserts one REMOTE_SYNC entry dated today and then calls pruneReportLogs with 100
     * as its limit.
     */
    internal suspend fun writeLog(app: TimeGuardApp, success: Boolean, message: String) {
        val dao = app.database.guardDao()
        dao.insertReportLog(
            ReportLogEntity(date = TimeText.today(), type = "REMOTE_SYNC", sentAt = System.currentTimeMillis(), success = success, message = message)
        )
        dao.pruneReportLogs(100)
    }

    /**
     * A failed package lookup or a null versionName both yield an empty string.
     */
    internal fun appVersion(app: TimeGuardApp): String = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    }.getOrDefault("")

    /**
     * Blank parts are dropped, so "Google" and "Pixel 7" give "Google Pixel 7"; if both are blank,
     * the fixed fallback name is used.
     */
    internal fun deviceName(): String = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android手机" }
}
