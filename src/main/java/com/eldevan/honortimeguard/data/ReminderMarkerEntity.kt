/*
 * One row per reminder stage per date, keyed by both, noting when it fired.
 */
package com.eldevan.honortimeguard.data

import androidx.room.Entity

@Entity(
    tableName = "reminder_markers",
    primaryKeys = ["date", "stage"]
)
data class ReminderMarkerEntity(
    val date: String,
    val stage: String,
    val triggeredAt: Long
)
