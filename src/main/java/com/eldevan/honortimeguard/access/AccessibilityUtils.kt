/*
 * Checks whether GuardAccessibilityService is among the accessibility services the system reports
 * as enabled.
 */
package com.eldevan.honortimeguard.access

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityUtils {
    fun isServiceEnabled(context: Context): Boolean {
        val expected = ComponentName(context, GuardAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting is a colon-separated list, and each entry is parsed rather than compared as
        // text, so a short form such as pkg/.Cls still matches the full component name.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }
}
