/*
 * One day's quota: base minutes, minutes deducted and minutes left.
 */
package com.eldevan.honortimeguard.policy

data class DailyPlan(
    val baseQuotaMinutes: Int,
    val deductedMinutes: Int,
    val quotaMinutes: Int,
) {
    val isAdjusted: Boolean
        get() = deductedMinutes > 0
}
