/*
 * Maps a new interval value to updated settings and hands them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level interval change handler. */
internal class IntervalSettingChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * Each call starts from the same captured settings, so only the latest interval survives.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(interval = value))
    }
}
