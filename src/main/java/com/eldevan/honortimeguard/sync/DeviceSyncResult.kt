/*
 * Carries the settings object returned by a successful device sync call.
 */
package com.eldevan.honortimeguard.sync

data class DeviceSyncResult(
    val settings: RemoteSettingsPayload,
)
