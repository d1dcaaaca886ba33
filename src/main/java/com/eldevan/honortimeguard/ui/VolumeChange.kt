/*
 * Maps a new volume value to updated settings for the onChange callback.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level volume change handler. */
internal class VolumeChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * The value is copied in unchecked, starting from the captured settings.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(volume = value))
    }
}
