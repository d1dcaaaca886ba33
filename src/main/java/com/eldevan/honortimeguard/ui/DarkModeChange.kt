/*
 * Maps a dark-mode switch toggle to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level dark-mode switch handler. */
internal class DarkModeChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Boolean) -> Unit {
    /**
     * Repeated calls on one instance each start again from the same captured settings.
     */
    override fun invoke(value: Boolean) {
        onChange(settings.copy(darkMode = value))
    }
}
