/*
 * Result of one sync attempt, its retry flag and a message.
 */
package com.eldevan.honortimeguard.sync

data class SyncOutcome(
    val success: Boolean,
    val retryable: Boolean,
    val message: String
)
