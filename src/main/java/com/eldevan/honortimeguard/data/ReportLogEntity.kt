/*
 * Log row for each report send attempt, with its type, time, success and message.
 */
package com.eldevan.honortimeguard.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "report_logs")
data class ReportLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val type: String,
    val sentAt: Long,
    val success: Boolean,
    val message: String
)
