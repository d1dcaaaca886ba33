/*
 * Builds the plain-text daily report body from one day's usage record and the settings. When there
 * is no record, it returns a short three-line notice instead.
 */
package com.eldevan.honortimeguard.report

import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.settings.AppSettings
import com.eldevan.honortimeguard.util.TimeText

object DailyReportBuilder {
    fun build(date: String, record: DailyUsageEntity?, settings: AppSettings): String {
        val childName = settings.childName
        if (record == null) {
            return """
                守麟今日游戏安排
                日期：$date
                今日没有统计到${childName}的游戏记录。
            """.trimIndent()
        }
        // An overrun of 300,000 ms (five minutes) or less is shown as none. Tomorrow's line shows
        // settings.baseQuotaMinutes directly. The status line prints the stored status value.
        return """
            守麟今日游戏安排
            日期：$date
            今日游戏计划：${TimeText.minutesToReadable(record.quotaMinutes)}
            安全封顶提醒：${TimeText.minutesToReadable(record.hardCapMinutes)}
            实际使用：${TimeText.millisToReadable(record.usedMillis)}
            计划外时长：${if (record.overrunMillis > 300_000) TimeText.millisToReadable(record.overrunMillis) else "无"}
            是否达到安全封顶提醒：${if (record.hardCapHit) "是" else "否"}
            今日状态：${record.status}
            明天安排：正常恢复为${TimeText.minutesToReadable(settings.baseQuotaMinutes)}
        """.trimIndent()
    }
}
