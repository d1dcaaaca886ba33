/*
 * Maps a new snooze length in minutes to updated settings for onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level snooze-minutes change handler. */
internal class SnoozeMinutesChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * Each call copies the captured settings, so earlier snooze edits are not carried over.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(snoozeMinutes = value))
    }
}
