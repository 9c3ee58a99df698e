/*
 * Sends a PUT request that updates the group named "ASSET_ARCHIVES" with the unpair-asset payload,
 * and counts only HTTP 204 as success. A failing status or a thrown error raises the shared
 * API.retry counter. The finally block then either calls API.api_unpairing_putGroupId_3 again
 * after a 2-second pause, or gives up and reports the error. On success the counter is reset,
 * progress advances on the main thread, and MQTT unpairing starts for API.device_unpair_asset.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun api_unpairing_putGroupId_3_body(): String {
    val group = helper.group_list.find { it.name == "ASSET_ARCHIVES" }
    val groupId = group?.id
    val urlString = "${helper.api_url}/v2/applications/${API.app_id_api}/groups/${groupId}"
    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")

    var result = ""

    try {
        val jsonPayload = API.payload_group_details_unpair_asset.toString()
        connection.outputStream.use { it.write(jsonPayload.toByteArray()) }
        Log.w("DEBUG", "api_unpairing_putGroupId_3 : ${connection.responseCode}")
        val logManager = LogManager(helper.contextGlobal)
        logManager.addLog("UnpairingAsset groupID3 status : ${connection.responseCode}")
        // Any other status, including 200, is treated as a failure and sets an "Error:" result.
        if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            result = "Error: ${connection.responseCode}"
            API.retry++
        } else {
            // A 204 response has no body, so the result is normally an empty string.
            result = connection.inputStream.bufferedReader().use { it.readText() }
            withContext(Dispatchers.Main) {
                apiUnpairingPutGroupId3Progress()
            }
            // A zero counter sends the finally block down the MQTT path.
            API.retry = 0
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        connection.disconnect()

        // Retry after a pause while fewer than three failures; otherwise report the error
        if (API.retry > 0) {
            // Failures one and two each trigger another attempt, and the third failure stops
            // retrying.
            if (API.retry < 3) {
                delay(2000)
                API.api_unpairing_putGroupId_3()
            } else {
                withContext(Dispatchers.Main) {
                    showRetryToast()
                }
                API.showProgressBar!!.dismiss()
                // The counter resets so the next unpairing starts fresh.
                API.retry = 0
                helper.unpairingError.postValue(true)
            }
        } else {
            MQTT().unpairing(API.device_unpair_asset)
        }
    }

    return result
}
