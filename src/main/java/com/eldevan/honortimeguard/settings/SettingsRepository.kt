/*
 * Stores the app settings in one private SharedPreferences file and exposes them as a StateFlow of
 * AppSettings. The flow is filled once from preferences when the object is built. After that,
 * update is the only write path: it applies the caller's transform to the current value,
 * normalizes it, writes every field back and only then publishes the result. Values loaded by read
 * and values written by update both pass through the same normalization, so out-of-range stored
 * values are corrected on load as well as on save.
 */
package com.eldevan.honortimeguard.settings

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsRepository(context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app's user ID.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("guard-settings", Context.MODE_PRIVATE)
    /**
     * read() runs here during construction and uses prefs, so prefs must stay declared above this
     * line, because property initializers run in order.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /**
     * Returns the latest published snapshot without touching disk.
     */
    fun current(): AppSettings = _settings.value

    /**
     * The transform gets the current value and returns a full copy. The current password is passed
     * to normalized, so a blank password in the result keeps the saved one. This is a
     * read-modify-write on the in-memory value: two overlapping calls each start from the same
     * snapshot, and the later write wins.
     */
    fun update(transform: (AppSettings) -> AppSettings) {
        val updated = transform(_settings.value).normalized(_settings.value.parentPassword)
        // apply() queues the disk write asynchronously, and the in-memory value is published right
        // after without waiting. KEY_HARD_BUFFER is not written here, so once a protection value
        // has been saved, the fallback in read no longer applies.
        prefs.edit()
            .putString(KEY_CHILD_NAME, updated.childName)
            .putBoolean(KEY_WELCOME_ACCEPTED, updated.welcomeAccepted)
            .putString(KEY_PARENT_PASSWORD, updated.parentPassword)
            .putString(KEY_TARGET_PACKAGE, updated.targetPackageName)
            .putInt(KEY_BASE_QUOTA, updated.baseQuotaMinutes)
            .putInt(KEY_MAX_PROTECTION, updated.maxProtectionMinutes)
            .putBoolean(KEY_TEST_MODE, updated.testModeEnabled)
            .putInt(KEY_TEST_QUOTA, updated.testQuotaMinutes)
            .putInt(KEY_TEST_PROTECTION, updated.testMaxProtectionMinutes)
            .putBoolean(KEY_REMINDERS, updated.remindersEnabled)
            .putBoolean(KEY_OVERLAY, updated.overlayEnabled)
            .putBoolean(KEY_ACCESSIBILITY_ENFORCE, updated.accessibilityEnforcementEnabled)
            .putBoolean(KEY_CARRY_OVER_OVERRUN, updated.carryOverOverrunEnabled)
            .putInt(KEY_MINIMUM_DAILY_QUOTA, updated.minimumDailyQuotaMinutes)
            .putBoolean(KEY_STRICT_ADJUSTED_EXIT, updated.strictAdjustedPlanExitEnabled)
            .putBoolean(KEY_REMOTE_SYNC_ENABLED, updated.remoteSyncEnabled)
            .putString(KEY_REMOTE_BASE_URL, updated.remoteBaseUrl)
            .putString(KEY_REMOTE_DEVICE_ID, updated.remoteDeviceId)
            .putString(KEY_REMOTE_DEVICE_TOKEN, updated.remoteDeviceToken)
            .putString(KEY_REMOTE_FAMILY_NAME, updated.remoteFamilyName)
            .putInt(KEY_REMOTE_SETTINGS_REVISION, updated.remoteSettingsRevision)
            .putLong(KEY_LAST_REMOTE_SYNC_AT, updated.lastRemoteSyncAt)
            .putBoolean(KEY_REPORT_ENABLED, updated.reportEnabled)
            .putInt(KEY_REPORT_HOUR, updated.reportHour)
            .putInt(KEY_REPORT_MINUTE, updated.reportMinute)
            .putString(KEY_PARENT_EMAIL, updated.parentEmail)
            .putString(KEY_SMTP_HOST, updated.smtpHost)
            .putInt(KEY_SMTP_PORT, updated.smtpPort)
            .putString(KEY_SMTP_USERNAME, updated.smtpUsername)
            .putString(KEY_SMTP_PASSWORD, updated.smtpPassword)
            .putString(KEY_SMTP_FROM, updated.smtpFrom)
            .putBoolean(KEY_SMTP_STARTTLS, updated.smtpStartTls)
            .apply()
        // Publishing only after the edit means collectors never see a value that was not queued
        // for saving.
        _settings.value = updated
    }

    /**
     * Each missing key takes the default given beside it, and orEmpty turns the nullable return of
     * getString into a non-null string.
     */
    private fun read(): AppSettings {
        // The built-in default password is used for normalizing here, so a stored blank password
        // reads back as that default on load.
        return AppSettings(
            childName = prefs.getString(KEY_CHILD_NAME, "小宇").orEmpty(),
            welcomeAccepted = prefs.getBoolean(KEY_WELCOME_ACCEPTED, false),
            parentPassword = prefs.getString(KEY_PARENT_PASSWORD, "123456").orEmpty(),
            targetPackageName = prefs.getString(KEY_TARGET_PACKAGE, "com.tencent.tmgp.sgame").orEmpty(),
            baseQuotaMinutes = prefs.getInt(KEY_BASE_QUOTA, 360),
            // Falls back to the legacy hard-cap buffer key when no protection value is stored
            maxProtectionMinutes = prefs.getInt(
                KEY_MAX_PROTECTION,
                prefs.getInt(KEY_HARD_BUFFER, 30)
            ),
            testModeEnabled = prefs.getBoolean(KEY_TEST_MODE, false),
            testQuotaMinutes = prefs.getInt(KEY_TEST_QUOTA, 10),
            testMaxProtectionMinutes = prefs.getInt(KEY_TEST_PROTECTION, 2),
            remindersEnabled = prefs.getBoolean(KEY_REMINDERS, true),
            overlayEnabled = prefs.getBoolean(KEY_OVERLAY, true),
            accessibilityEnforcementEnabled = prefs.getBoolean(KEY_ACCESSIBILITY_ENFORCE, true),
            carryOverOverrunEnabled = prefs.getBoolean(KEY_CARRY_OVER_OVERRUN, true),
            minimumDailyQuotaMinutes = prefs.getInt(KEY_MINIMUM_DAILY_QUOTA, 60),
            strictAdjustedPlanExitEnabled = prefs.getBoolean(KEY_STRICT_ADJUSTED_EXIT, false),
            remoteSyncEnabled = prefs.getBoolean(KEY_REMOTE_SYNC_ENABLED, false),
            remoteBaseUrl = prefs.getString(KEY_REMOTE_BASE_URL, "https://guard.example").orEmpty(),
            remoteDeviceId = prefs.getString(KEY_REMOTE_DEVICE_ID, "").orEmpty(),
            remoteDeviceToken = prefs.getString(KEY_REMOTE_DEVICE_TOKEN, "").orEmpty(),
            remoteFamilyName = prefs.getString(KEY_REMOTE_FAMILY_NAME, "").orEmpty(),
            remoteSettingsRevision = prefs.getInt(KEY_REMOTE_SETTINGS_REVISION, 0),
            lastRemoteSyncAt = prefs.getLong(KEY_LAST_REMOTE_SYNC_AT, 0),
            reportEnabled = prefs.getBoolean(KEY_REPORT_ENABLED, false),
            reportHour = prefs.getInt(KEY_REPORT_HOUR, 22),
            reportMinute = prefs.getInt(KEY_REPORT_MINUTE, 30),
            parentEmail = prefs.getString(KEY_PARENT_EMAIL, "").orEmpty(),
            smtpHost = prefs.getString(KEY_SMTP_HOST, "").orEmpty(),
            smtpPort = prefs.getInt(KEY_SMTP_PORT, 465),
            smtpUsername = prefs.getString(KEY_SMTP_USERNAME, "").orEmpty(),
            smtpPassword = prefs.getString(KEY_SMTP_PASSWORD, "").orEmpty(),
            smtpFrom = prefs.getString(KEY_SMTP_FROM, "").orEmpty(),
            smtpStartTls = prefs.getBoolean(KEY_SMTP_STARTTLS, false)
        ).normalized()
    }

    /**
     * Out-of-range values are clamped instead of rejected. A base quota of 30 becomes 60. The
     * minimum daily quota is clamped against the already clamped quota, so it never exceeds it.
     * With base 90 and minimum 120, the minimum becomes 90. Because the quota is at least 60, the
     * range 15..quota is never empty, so coerceIn cannot throw. A blank parent password keeps
     * the current one, so clearing the field doesn't bring back the default.
     */
    private fun AppSettings.normalized(currentPassword: String = "123456"): AppSettings {
        val quota = baseQuotaMinutes.coerceIn(60, 720)
        // Blank names and package fall back to their defaults. remoteBaseUrl loses surrounding
        // whitespace and every trailing slash, so " host/api// " becomes "host/api". The revision
        // and sync time are floored at 0, the report time is clamped to a valid hour and minute,
        // and a stored port of 0 becomes 1.
        return copy(
            childName = childName.ifBlank { "小宇" },
            parentPassword = parentPassword.ifBlank { currentPassword },
            targetPackageName = targetPackageName.ifBlank { "com.tencent.tmgp.sgame" },
            baseQuotaMinutes = quota,
            maxProtectionMinutes = maxProtectionMinutes.coerceIn(10, 120),
            testQuotaMinutes = testQuotaMinutes.coerceIn(3, 60),
            testMaxProtectionMinutes = testMaxProtectionMinutes.coerceIn(1, 30),
            minimumDailyQuotaMinutes = minimumDailyQuotaMinutes.coerceIn(15, quota),
            remoteBaseUrl = remoteBaseUrl.trim().trimEnd('/'),
            remoteSettingsRevision = remoteSettingsRevision.coerceAtLeast(0),
            lastRemoteSyncAt = lastRemoteSyncAt.coerceAtLeast(0),
            reportHour = reportHour.coerceIn(0, 23),
            reportMinute = reportMinute.coerceIn(0, 59),
            smtpPort = smtpPort.coerceIn(1, 65535)
        )
    }

    /**
     * These are the preference key names. Renaming any string orphans the value stored under the
     * old name, which then reads back as its default.
     */
    private companion object {
        const val KEY_CHILD_NAME = "childName"
        const val KEY_WELCOME_ACCEPTED = "welcomeAccepted"
        const val KEY_PARENT_PASSWORD = "parentPassword"
        const val KEY_TARGET_PACKAGE = "targetPackageName"
        const val KEY_BASE_QUOTA = "baseQuotaMinutes"
        const val KEY_MAX_PROTECTION = "maxProtectionMinutes"
        /**
         * Only read, as the fallback for maxProtectionMinutes, and never written.
         */
        const val KEY_HARD_BUFFER = "hardCapBufferMinutes"
        const val KEY_TEST_MODE = "testModeEnabled"
        const val KEY_TEST_QUOTA = "testQuotaMinutes"
        const val KEY_TEST_PROTECTION = "testMaxProtectionMinutes"
        const val KEY_REMINDERS = "remindersEnabled"
        const val KEY_OVERLAY = "overlayEnabled"
        const val KEY_ACCESSIBILITY_ENFORCE = "accessibilityEnforcementEnabled"
        const val KEY_CARRY_OVER_OVERRUN = "carryOverOverrunEnabled"
        const val KEY_MINIMUM_DAILY_QUOTA = "minimumDailyQuotaMinutes"
        const val KEY_STRICT_ADJUSTED_EXIT = "strictAdjustedPlanExitEnabled"
        const val KEY_REMOTE_SYNC_ENABLED = "remoteSyncEnabled"
        const val KEY_REMOTE_BASE_URL = "remoteBaseUrl"
        const val KEY_REMOTE_DEVICE_ID = "remoteDeviceId"
        const val KEY_REMOTE_DEVICE_TOKEN = "remoteDeviceToken"
        const val KEY_REMOTE_FAMILY_NAME = "remoteFamilyName"
        const val KEY_REMOTE_SETTINGS_REVISION = "remoteSettingsRevision"
        const val KEY_LAST_REMOTE_SYNC_AT = "lastRemoteSyncAt"
        const val KEY_REPORT_ENABLED = "reportEnabled"
        const val KEY_REPORT_HOUR = "reportHour"
        const val KEY_REPORT_MINUTE = "reportMinute"
        const val KEY_PARENT_EMAIL = "parentEmail"
        const val KEY_SMTP_HOST = "smtpHost"
        const val KEY_SMTP_PORT = "smtpPort"
        const val KEY_SMTP_USERNAME = "smtpUsername"
        const val KEY_SMTP_PASSWORD = "smtpPassword"
        const val KEY_SMTP_FROM = "smtpFrom"
        const val KEY_SMTP_STARTTLS = "smtpStartTls"
    }
}
