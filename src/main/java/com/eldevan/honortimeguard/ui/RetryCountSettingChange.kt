/*
 * Maps a new retry count to updated settings for the onChange callback.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level retry-count change handler. */
internal class RetryCountSettingChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Int) -> Unit {
    /**
     * The count is copied in without range checks, starting from the captured settings.
     */
    override fun invoke(value: Int) {
        onChange(settings.copy(retryCount = value))
    }
}
