/*
 * Guard states, each with a Chinese display label.
 */
package com.eldevan.honortimeguard.policy

enum class GuardStatus(val label: String) {
    NORMAL("正常"),
    WARNING("提醒中"),
    LAST_ROUND("最后一局保护"),
    SAFE_CAP("安全封顶提醒"),
    FINISHED("今日已结束"),
}
