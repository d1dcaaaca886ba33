/*
 * Maps a new delay value to updated settings for the onChange callback.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level delay change handler. */
internal class DelayChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * The value is passed through without range checks, starting from the captured settings.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(delay = value))
    }
}
