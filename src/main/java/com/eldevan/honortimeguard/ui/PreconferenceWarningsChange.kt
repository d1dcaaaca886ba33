/*
 * Adapts onChange to a Boolean callback whose copies always start from the settings captured at
 * construction, with showPreconferenceWarnings set to the passed value.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

private class PreconferenceWarningsChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onChange(settings.copy(showPreconferenceWarnings = value))
    }
}
