/*
 * Maps edited timezone text to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level timezone-text change handler. */
internal class TimezoneChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The text is stored unparsed, as typed, on a copy of the captured settings.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(timezone = value))
    }
}
