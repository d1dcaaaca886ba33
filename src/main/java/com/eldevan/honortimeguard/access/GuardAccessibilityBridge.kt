/*
 * Keeps the connected accessibility service in a shared slot so other code can check whether it
 * runs and ask it to return home.
 */
package com.eldevan.honortimeguard.access

object GuardAccessibilityBridge {
    @Volatile
    private var service: GuardAccessibilityService? = null

    fun register(activeService: GuardAccessibilityService) {
        service = activeService
    }

    fun unregister(activeService: GuardAccessibilityService) {
        // Only clears the slot if it still holds this instance.
        if (service === activeService) service = null
    }

    fun isRunning(): Boolean = service != null

    fun requestReturnHome(): Boolean {
        val active = service ?: return false
        active.returnHome()
        return true
    }
}
