package com.eldevan.honortimeguard.settings

/**
 * Immutable value class, so updates go through copy() and equality compares every field. Defaults
 * give 360 quota and 30 protection minutes, with test counterparts of 10 and 2. Report time
 * defaults to 22:30, and the SMTP port to 465.
 */
data class AppSettings(
    val childName: String = "小明",
    val welcomeAccepted: Boolean = false,
    val parentPassword: String = "123456",
    val targetPackageName: String = "com.tencent.tmgp.sgame",
    val baseQuotaMinutes: Int = 360,
    val maxProtectionMinutes: Int = 30,
    val testModeEnabled: Boolean = false,
    val testQuotaMinutes: Int = 10,
    val testMaxProtectionMinutes: Int = 2,
    val remindersEnabled: Boolean = true,
    val overlayEnabled: Boolean = true,
    val accessibilityEnforcementEnabled: Boolean = true,
    val carryOverOverrunEnabled: Boolean = true,
    val minimumDailyQuotaMinutes: Int = 60,
    val strictAdjustedPlanExitEnabled: Boolean = false,
    val remoteSyncEnabled: Boolean = false,
    val remoteBaseUrl: String = "https://family-sync.example",
    val remoteDeviceId: String = "",
    val remoteDeviceToken: String = "",
    val remoteFamilyName: String = "",
    val remoteSettingsRevision: Int = 0,
    val lastRemoteSyncAt: Long = 0L,
    val reportEnabled: Boolean = false,
    val reportHour: Int = 22,
    val reportMinute: Int = 30,
    val parentEmail: String = "",
    val smtpHost: String = "",
    val smtpPort: Int = 465,
    val smtpUsername: String = "",
    val smtpPassword: String = "",
    val smtpFrom: String = "",
    val smtpStartTls: Boolean = false
)
