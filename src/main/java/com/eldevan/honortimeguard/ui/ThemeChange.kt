/*
 * Maps a theme-selector choice to updated settings and hands them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level theme-selector change handler. */
internal class ThemeChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The theme string is stored as given on a copy of the constructor's settings.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(theme = value))
    }
}
