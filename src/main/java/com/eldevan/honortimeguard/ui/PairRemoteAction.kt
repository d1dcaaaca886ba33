package com.eldevan.honortimeguard.ui

import androidx.compose.runtime.MutableState
import com.eldevan.honortimeguard.settings.AppSettings

/**
 * Pair-remote action for the Remote section.
 *
 * Passes the configured remote base URL and the current pairing code to the pairing callback.
 */
internal class PairRemoteAction(
    private val onPairRemote: (String, String) -> Unit,
    private val settings: AppSettings,
    private val pairingCodeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The code is read at click time; the URL comes from the settings captured at
        // construction.
        onPairRemote(settings.remoteBaseUrl, pairingCodeState.value)
    }
}
