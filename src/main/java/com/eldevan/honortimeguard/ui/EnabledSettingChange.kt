/*
 * Maps the enabled switch toggle to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Enabled switch handler. */
internal class EnabledSettingChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Boolean) -> Unit {
    /**
     * Builds on the settings captured at construction, so earlier toggles are not kept.
     */
    override fun invoke(value: Boolean) {
        onChange(settings.copy(enabled = value))
    }
}
