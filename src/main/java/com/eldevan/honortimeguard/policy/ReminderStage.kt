/*
 * Reminder kinds, each carrying a Chinese title for display.
 */
package com.eldevan.honortimeguard.policy

enum class ReminderStage(val title: String) {
    REMAIN_60("剩余1小时"),
    REMAIN_30("剩余30分钟"),
    REMAIN_15("剩余15分钟"),
    SOFT_LIMIT("额度已用完"),
    SAFE_CAP("安全封顶提醒"),
    PERMISSION("权限提醒"),
}
