/*
 * One guard event, recorded with its date, time, type, and the usage and foreground state at that
 * moment.
 */
package com.eldevan.honortimeguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "guard_logs")
data class GuardLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val atMillis: Long,
    val type: String,
    val message: String,
    val usedMillis: Long,
    val isGameForeground: Boolean
)
