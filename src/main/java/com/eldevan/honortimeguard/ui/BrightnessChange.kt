/*
 * Maps a new brightness value to updated settings and hands them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level brightness change handler. */
internal class BrightnessChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * The copy always starts from the constructor's settings, so earlier calls' changes are not
     * carried over.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(brightness = value))
    }
}
