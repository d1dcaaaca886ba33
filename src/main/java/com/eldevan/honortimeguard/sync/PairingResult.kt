/*
 * Holds the device identity, token, family name and settings returned by pairing.
 */
package com.eldevan.honortimeguard.sync

data class PairingResult(
    val deviceId: String,
    val deviceToken: String,
    val familyName: String,
    val settings: RemoteSettingsPayload,
)
