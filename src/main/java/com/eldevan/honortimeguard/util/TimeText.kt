package com.eldevan.honortimeguard.util

import java.time.LocalDate

object TimeText {
    /**
     * ISO dates (2026-03-09) are zero-padded and year-first, so GuardDao can compare them as text.
     */
    fun today(): String = LocalDate.now().toString()

    fun yesterday(): String = LocalDate.now().minusDays(1).toString()

    fun minutesToReadable(minutes: Int): String {
        val hours = minutes / 60
        val rest = minutes % 60
        return when {
            hours == 0 -> "${rest}分钟"
            rest == 0 -> "${hours}小时"
            else -> "${hours}小时${rest}分钟"
        }
    }

    /**
     * Under a minute shows seconds, so test-mode figures still move; above it, whole minutes.
     */
    fun millisToReadable(millis: Long): String {
        val seconds = millis.coerceAtLeast(0L) / 1000
        return if (seconds < 60) "${seconds}秒" else minutesToReadable((seconds / 60).toInt())
    }
}
