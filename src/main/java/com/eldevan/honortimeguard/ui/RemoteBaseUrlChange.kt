/*
 * Maps edited remote base URL text to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level remote-base-URL change handler. */
internal class RemoteBaseUrlChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The URL is stored unvalidated, as typed, on a copy of the settings captured at construction.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(remoteBaseUrl = value))
    }
}
