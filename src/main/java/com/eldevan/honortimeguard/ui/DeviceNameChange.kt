/*
 * Maps edited device-name text to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level device-name change handler. */
internal class DeviceNameChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The text is stored as given, with no trimming, on a copy of the captured settings.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(deviceName = value))
    }
}
