/*
 * Sends JSON POST requests to the sync server and turns the replies into typed results. Both pair
 * and sync go through request, which checks the base URL, writes the payload, and either returns
 * the parsed body or throws RemoteApiException. The caller then reads its own fields and runs
 * parseSettings on the nested settings object. Each call blocks until the server answers or a
 * timeout fires.
 */
package com.eldevan.honortimeguard.sync

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class RemoteSyncClient {
    /**
     * Sends no bearer token. A missing device_id, device_token or settings makes getString or
     * getJSONObject throw JSONException, while a missing family_name falls back to a fixed label.
     */
    fun pair(baseUrl: String, payload: JSONObject): PairingResult {
        val response = request(baseUrl, "/api/v1/devices/pair", payload, bearerToken = null)
        return PairingResult(
            deviceId = response.getString("device_id"),
            deviceToken = response.getString("device_token"),
            familyName = response.optString("family_name", "家长端"),
            settings = response.getJSONObject("settings").parseSettings(),
        )
    }

    fun sync(baseUrl: String, deviceToken: String, payload: JSONObject): DeviceSyncResult {
        val response = request(baseUrl, "/api/v1/devices/sync", payload, deviceToken)
        return DeviceSyncResult(
            settings = response.getJSONObject("settings").parseSettings(),
        )
    }

    private fun request(
        baseUrl: String,
        path: String,
        payload: JSONObject,
        bearerToken: String?,
    ): JSONObject {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        require(normalizedBase.startsWith("http://") || normalizedBase.startsWith("https://")) {
            "同步服务地址需要以 http:// 或 https:// 开头"
        }
        val connection = (URL(normalizedBase + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // A null or blank token leaves the header off, which is what pair passes.
            if (!bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $bearerToken")
            }
        }
        try {
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null, and then the body is
            // empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // If the error body is not JSON or has no detail, the message falls back to the
                // status, e.g. a 502 with an HTML page gives a message naming 502.
                val detail = runCatching { JSONObject(body).optString("detail") }.getOrNull()
                throw RemoteApiException(status, detail?.takeIf { it.isNotBlank() } ?: "服务器返回$status")
            }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.parseSettings() = RemoteSettingsPayload(
        revision = getInt("revision"),
        baseQuotaMinutes = getInt("base_quota_minutes"),
        maxProtectionMinutes = getInt("max_protection_minutes"),
        remindersEnabled = getBoolean("reminders_enabled"),
        overlayEnabled = getBoolean("overlay_enabled"),
        carryOverOverrunEnabled = getBoolean("carry_over_overrun_enabled"),
        minimumDailyQuotaMinutes = getInt("minimum_daily_quota_minutes"),
        strictAdjustedPlanExitEnabled = getBoolean("strict_adjusted_plan_exit_enabled"),
    )
}
