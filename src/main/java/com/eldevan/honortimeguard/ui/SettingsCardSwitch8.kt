package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

private class SettingsCardSwitch8(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only isMuteAllSessions changes; every other field keeps the value captured at
        // construction.
        onChange(settings.copy(isMuteAllSessions = it))
    }
}
