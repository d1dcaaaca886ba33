/*
 * Turns a Boolean toggle into a settings update, passing onChange a copy of the held settings with
 * isMuteAllSessions replaced.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

private class MuteAllSessionsChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        onChange(settings.copy(isMuteAllSessions = value))
    }
}
