package com.eldevan.honortimeguard.ui

import androidx.compose.runtime.MutableState

/**
 * Pairing-code input handler.
 *
 * Normalizes the typed code to upper case, keeps only letters and digits and limits it to
 * 16 characters.
 */
internal class PairingCodeInputHandler(
    private val pairingCodeState: MutableState<String>
) : (String) -> Unit {
    /**
     * Uppercasing runs first, so the filter and the 16-character limit act on the final
     * characters.
     */
    override fun invoke(value: String) {
        // Truncating after filtering counts only kept characters: "ab-12 cd" becomes "AB12CD".
        pairingCodeState.value = value.uppercase().filter { it.isLetterOrDigit() }.take(16)
    }
}
