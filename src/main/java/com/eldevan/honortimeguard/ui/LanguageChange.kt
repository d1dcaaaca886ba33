/*
 * Maps a language-selector choice to updated settings and hands them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level language-selector change handler. */
internal class LanguageChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The selected string is stored as given, starting from the constructor's settings.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(language = value))
    }
}
