/*
 * Maps edited label text to updated settings and passes them to onChange.
 */
package com.eldevan.honortimeguard.ui

import com.eldevan.honortimeguard.settings.AppSettings

/** Top-level label change handler. */
internal class LabelChange(
    private val onChange: (AppSettings) -> Unit,
    private val settings: AppSettings
) : (String) -> Unit {
    /**
     * The label is stored exactly as typed on a copy of the captured settings.
     */
    override fun invoke(value: String) {
        onChange(settings.copy(label = value))
    }
}
