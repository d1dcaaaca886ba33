/*
 * Maps a new font-scale value to updated settings for the onChange callback.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level font-scale change handler. */
internal class FontScaleChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * The value is copied in unchecked, starting from the settings held since construction.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(fontScale = value))
    }
}
