/*
 * Typed copy of the server's settings object; each field is read from the matching snake_case JSON
 * key, and none is optional.
 */
package com.eldevan.honortimeguard.sync

data class RemoteSettingsPayload(
    val revision: Int,
    val baseQuotaMinutes: Int,
    val maxProtectionMinutes: Int,
    val remindersEnabled: Boolean,
    val overlayEnabled: Boolean,
    val carryOverOverrunEnabled: Boolean,
    val minimumDailyQuotaMinutes: Int,
    val strictAdjustedPlanExitEnabled: Boolean,
)
