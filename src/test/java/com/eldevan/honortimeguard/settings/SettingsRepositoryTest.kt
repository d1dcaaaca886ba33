/*
 * Checks that SettingsRepository.update normalises blank and out-of-range values before storing
 * them. A fresh repository reading the same preferences must get identical values, and an older
 * buffer key is used only when no protection value is stored.
 */
package com.eldevan.honortimeguard.settings

import android.content.Context
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SettingsRepositoryTest {
    private val app = app()

    @Test
    fun updatesAreClampedStoredAndReadBack() {
        // Sets a known password first so the blank one below can be seen to leave it unchanged.
        app.settingsRepository.update { it.copy(parentPassword = "2468") }
        app.settingsRepository.update {
            it.copy(
                childName = " ",
                parentPassword = " ",
                baseQuotaMinutes = 30,
                minimumDailyQuotaMinutes = 500,
                maxProtectionMinutes = 500,
                remoteBaseUrl = " http://127.0.0.1:8000/ ",
                reportHour = 25,
            )
        }
        // A new instance reads from storage, so equality with the app's instance shows the
        // normalised values were saved, not only held in memory.
        val stored = SettingsRepository(app).current()
        assertEquals(app.settingsRepository.current(), stored)
        assertEquals("小宇", stored.childName)
        assertEquals("2468", stored.parentPassword)
        // 30 is raised to 60 and a minimum of 500 also comes back as 60; protection 500 is capped
        // at 120, hour 25 at 23, and the URL is trimmed with its trailing slash dropped.
        assertEquals(60, stored.baseQuotaMinutes)
        assertEquals(60, stored.minimumDailyQuotaMinutes)
        assertEquals(120, stored.maxProtectionMinutes)
        assertEquals("http://127.0.0.1:8000", stored.remoteBaseUrl)
        assertEquals(23, stored.reportHour)
    }

    @Test
    fun theLegacyBufferKeyIsReadOnlyWithoutAProtectionValue() {
        val prefs = app.getSharedPreferences("guard-settings", Context.MODE_PRIVATE)
        prefs.edit().putInt("hardCapBufferMinutes", 45).commit()
        // With only the old key present, its 45 becomes the protection value.
        assertEquals(45, SettingsRepository(app).current().maxProtectionMinutes)
        prefs.edit().putInt("maxProtectionMinutes", 20).commit()
        // Once the new key is written, its 20 wins over the old 45.
        assertEquals(20, SettingsRepository(app).current().maxProtectionMinutes)
    }
}
