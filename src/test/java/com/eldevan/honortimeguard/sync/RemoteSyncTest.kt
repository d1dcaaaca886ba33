/*
 * Tests pairing and sync against a loopback HttpServer that records every request and answers from
 * mutable fields. It covers pairing from MainActivity's form, worker runs after pairing, and
 * direct RemoteSyncManager.syncNow calls. Each test sets status, revision or baseQuota before a
 * call to steer the server's answer. Assertions then read the captured requests, the stored
 * settings, WorkManager's unique work and the DAO's report log.
 */
package com.eldevan.honortimeguard.sync

import android.view.View
import android.widget.EditText
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.eldevan.honortimeguard.AppTestRunner
import com.eldevan.honortimeguard.R
import com.eldevan.honortimeguard.app
import com.eldevan.honortimeguard.data.DailyUsageEntity
import com.eldevan.honortimeguard.eventually
import com.eldevan.honortimeguard.ui.MainActivity
import com.eldevan.honortimeguard.util.TimeText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class RemoteSyncTest {
    /**
     * One captured call: its path, its Authorization header or null, and its parsed JSON body.
     */
    private class Request(val path: String, val authorization: String?, val body: JSONObject)

    private val app = app()
    private val dao = app.database.guardDao()
    private val requests = mutableListOf<Request>()
    /**
     * HTTP status of every reply; anything but 200 turns the reply into an error body with only a
     * detail message.
     */
    private var status = 200
    /**
     * Revision and base quota returned in the settings object; tests change them between runs to
     * test which server settings are applied.
     */
    private var revision = 3
    private var baseQuota = 240

    // A loopback family server that answers both calls from the fields above.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The root context receives every path, so both the pair and sync endpoints land here.
        createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            requests += Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)
            val settings = JSONObject()
                .put("revision", revision).put("base_quota_minutes", baseQuota).put("max_protection_minutes", 20)
                .put("reminders_enabled", true).put("overlay_enabled", false).put("carry_over_overrun_enabled", true)
                .put("minimum_daily_quota_minutes", 60).put("strict_adjusted_plan_exit_enabled", false)
            val reply = if (status != 200) {
                JSONObject().put("detail", "拒绝$status")
            } else {
                JSONObject().put("device_id", "device-1").put("device_token", "token-1")
                    .put("family_name", "王家").put("settings", settings)
            }
            val bytes = reply.toString().toByteArray()
            // The exact byte length is sent with the headers before the body is written and
            // closed.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Reproduces the post-pairing state (URL, token, revision 3, sync on) without calling the pair
     * endpoint.
     */
    private fun paired() = app.settingsRepository.update {
        it.copy(remoteBaseUrl = baseUrl, remoteSyncEnabled = true, remoteDeviceToken = "token-1", remoteSettingsRevision = 3)
    }

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder.from(app, RemoteSyncWorker::class.java).build().doWork() }

    @Test
    fun pairingFromTheScreenStoresTheDeviceAndSchedulesSync() {
        app.settingsRepository.update { it.copy(welcomeAccepted = true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The trailing slash, spaces, hyphen and lower case are there to be normalised: the URL is
        // stored without the slash and the code is sent as AB12CD.
        activity.findViewById<EditText>(R.id.remote_url)!!.setText("$baseUrl/")
        activity.findViewById<EditText>(R.id.pairing_code)!!.setText(" ab-12cd ")
        activity.findViewById<View>(R.id.pair)!!.performClick()

        val settings = eventually { app.settingsRepository.current().takeIf { it.remoteDeviceToken.isNotEmpty() } }
        val pairing = requests.first()
        assertEquals("/api/v1/devices/pair", pairing.path)
        // Pairing is sent without an Authorization header because no token exists yet.
        assertNull(pairing.authorization)
        assertEquals("AB12CD", pairing.body.getString("pairing_code"))
        assertEquals(baseUrl, settings.remoteBaseUrl)
        assertEquals(listOf("device-1", "token-1", "王家"), listOf(settings.remoteDeviceId, settings.remoteDeviceToken, settings.remoteFamilyName))
        assertTrue(settings.remoteSyncEnabled)
        // 240 and revision 3 are the server's default reply, now stored locally.
        assertEquals(240, settings.baseQuotaMinutes)
        assertEquals(3, settings.remoteSettingsRevision)
        // The periodic work is scheduled just after the paired settings are stored.
        val periodic = eventually { WorkManager.getInstance(app).getWorkInfosForUniqueWork("shoulin-remote-sync").get().singleOrNull() }
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
    }

    @Test
    fun syncUploadsRecentDaysAndAppliesOnlyNewerSettings() {
        paired()
        val today = TimeText.today()
        // A second row two days back; the upload below lists today first, then this date.
        val earlier = LocalDate.now().minusDays(2).toString()
        runBlocking {
            listOf(today, earlier).forEach {
                dao.upsertDailyUsage(DailyUsageEntity(it, 360, 390, 60_000L, 0L, "NORMAL", null, null, false, 1L))
            }
        }
        // Revision 5 is newer than the known 3, so this run's settings are applied.
        revision = 5
        baseQuota = 200
        assertEquals(ListenableWorker.Result.success(), runWorker())

        val sync = requests.single()
        assertEquals("/api/v1/devices/sync", sync.path)
        assertEquals("Bearer token-1", sync.authorization)
        // The client reports the revision it already holds, 3 here.
        assertEquals(3, sync.body.getInt("known_settings_revision"))
        val records = sync.body.getJSONArray("records")
        assertEquals(listOf(today, earlier), (0 until records.length()).map { records.getJSONObject(it).getString("date") })
        assertTrue(sync.body.getJSONObject("permissions").has("usage_access"))
        var settings = app.settingsRepository.current()
        assertEquals(listOf(5, 200), listOf(settings.remoteSettingsRevision, settings.baseQuotaMinutes))
        assertTrue(settings.lastRemoteSyncAt > 0)

        // Revision 4 is older than the stored 5, so the base quota of 300 is ignored and 5 and 200
        // remain.
        revision = 4
        baseQuota = 300
        assertEquals(ListenableWorker.Result.success(), runWorker())
        settings = app.settingsRepository.current()
        assertEquals(listOf(5, 200), listOf(settings.remoteSettingsRevision, settings.baseQuotaMinutes))
        val logs = runBlocking { dao.getRecentReports(10) }
        // Each successful sync adds one REMOTE_SYNC log row.
        assertEquals(listOf("REMOTE_SYNC", "REMOTE_SYNC"), logs.map { it.type })
        assertTrue(logs.all { it.success })
    }

    @Test
    fun syncOffSendsNothingAndOnlyServerErrorsRetry() {
        // With default settings sync is off, and syncNow reports success without sending any
        // request.
        val off = runBlocking { RemoteSyncManager.syncNow(app) }
        assertTrue(off.success)
        assertTrue(requests.isEmpty())

        paired()
        // A 401 is not retryable and surfaces the server's detail text as its message; the worker
        // maps it to failure.
        status = 401
        val unauthorized = runBlocking { RemoteSyncManager.syncNow(app) }
        assertFalse(unauthorized.success)
        assertFalse(unauthorized.retryable)
        assertEquals("拒绝401", unauthorized.message)
        assertEquals(ListenableWorker.Result.failure(), runWorker())

        // A 503 makes the worker ask for a retry.
        status = 503
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        val logs = runBlocking { dao.getRecentReports(10) }
        // Three rows follow the three failed attempts after pairing, and none is marked
        // successful.
        assertEquals(3, logs.size)
        assertTrue(logs.none { it.success })
    }
}
