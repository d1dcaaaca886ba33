/*
 * Extension functions on AppSettings that return test-mode values when testModeEnabled is set, and
 * normal values otherwise: quota, protection time, polling interval, reminder threshold and label
 * suffix.
 */
package com.eldevan.honortimeguard.settings

import kotlin.math.roundToLong

fun AppSettings.effectiveQuotaMinutes(): Int {
    return if (testModeEnabled) testQuotaMinutes else baseQuotaMinutes
}

fun AppSettings.effectiveProtectionMinutes(): Int {
    return if (testModeEnabled) testMaxProtectionMinutes else maxProtectionMinutes
}

fun AppSettings.monitorIntervalMillis(): Long {
    return if (testModeEnabled) 10_000L else 60_000L
}

fun AppSettings.reminderThresholdMillis(normalRemainingMinutes: Int): Long {
    if (!testModeEnabled) {
        return normalRemainingMinutes * 60_000L
    }

    // Example: test quota 5, base 60, 10 minutes gives 600000 × 5/60 = 50000 ms. The base is
    // floored at 1 to avoid dividing by zero, and the result never drops below 10 s.
    val scaleFactor = testQuotaMinutes.toDouble() / baseQuotaMinutes.coerceAtLeast(1)
    return (normalRemainingMinutes * 60_000L * scaleFactor).roundToLong().coerceAtLeast(10_000L)
}

fun AppSettings.testModeSuffix(): String {
    return if (testModeEnabled) "（测试模式）" else ""
}
