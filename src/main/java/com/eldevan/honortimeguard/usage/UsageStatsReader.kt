/*
 * Measures how long the supported games have been in the foreground since local midnight, and
 * whether one of them is in front now, using system usage events. hasUsageAccess tells whether the
 * app may query those events at all. readToday pairs each package's foreground and background
 * events into sessions and adds any session still open.
 */
package com.eldevan.honortimeguard.usage

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import java.time.LocalDate
import java.time.ZoneId

/**
 * usedMillis is summed over all the requested packages. isTargetForeground is true when any of
 * them has a foreground event with no background event after it.
 */
data class UsageSnapshot(
    val usedMillis: Long,
    val isTargetForeground: Boolean,
)

class UsageStatsReader(private val context: Context) {
    @Suppress("DEPRECATION")
    fun hasUsageAccess(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only MODE_ALLOWED counts as access; MODE_DEFAULT is reported as no access.
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Foreground time of the given packages since local midnight, from resume/pause events. A
     * session still open counts up to now, and one open at midnight counts from midnight.
     */
    @Suppress("DEPRECATION")
    fun readToday(packageNames: Set<String>): UsageSnapshot {
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val events = manager.queryEvents(midnight, now)
        val openSince = mutableMapOf<String, Long>()
        val seen = mutableSetOf<String>()
        var usedMillis = 0L
        // A single Event instance is reused, and each getNextEvent call overwrites it.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val packageName = event.packageName
            if (packageName !in packageNames) continue
            when (event.eventType) {
                // putIfAbsent keeps the earliest start, so a repeated foreground event without a
                // background one in between does not shorten the session.
                UsageEvents.Event.MOVE_TO_FOREGROUND -> openSince.putIfAbsent(packageName, event.timeStamp)
                UsageEvents.Event.MOVE_TO_BACKGROUND -> {
                    // A background event with no open start counts from midnight only when it is
                    // the package's first event today. A game open since 23:50 and sent to the
                    // background at 00:20 adds 20 minutes.
                    val since = openSince.remove(packageName) ?: midnight.takeIf { packageName !in seen }
                    if (since != null) usedMillis += event.timeStamp - since
                }
            }
            seen += packageName
        }
        // Sessions still open count up to now, and any one of them marks the snapshot as
        // foreground.
        usedMillis += openSince.values.sumOf { now - it }
        return UsageSnapshot(usedMillis, openSince.isNotEmpty())
    }
}
