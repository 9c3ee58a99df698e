package com.example.aalberts_app.Helper

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the raw body on HTTP 200, otherwise "Error: <code>"; every entry found is appended to
 * API.deviceList_unpair and helper.device_list.
 */
suspend fun api_get_device_list_body(): String {
    val url_api =
        "${helper.api_url}/v2/applications/" + API.app_id_api + "/decoders"

    val url = URL(url_api)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setRequestProperty("Authorization", "Bearer " + helper.token)
    try {
        val result = if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(response)
            // Only top-level values that are arrays are read; each element must hold "id" and a
            // "device" object, or a JSONException escapes.
            for (key in obj.keys()) {
                val arr = obj.get(key)
                if (arr is JSONArray) {
                    for (i in 0 until arr.length()) {
                        val decoder = arr.getJSONObject(i)
                        val device = decoder.getJSONObject("device")
                        API.deviceList_unpair.put(decoder)
                        helper.device_list.add(
                            helper.Companion.Devices(
                                decoder.getInt("id"),
                                device.getString("name"),
                                device.getString("identifier")
                            )
                        )
                    }
                }
            }
            API.retry = 0
            response
        } else {
            API.retry++
            "Error: ${conn.responseCode}"
        }

        // The finally block runs before this value reaches the caller, and also on exceptions,
        // which the catch counts as failed attempts.
        return result
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        conn.disconnect()

        // After an error response, retry up to three times before giving up;
        // otherwise continue with the access group request.
        if (API.retry > 0) {
            // A third consecutive error response ends the attempts.
            if (API.retry >= 3) {
                withContext(Dispatchers.Main) {
                    apiGetDeviceListError()
                }
                // Reset so a later fetch gets a fresh three attempts.
                API.retry = 0
                helper.initVariableError.postValue(true)
            } else {
                delay(2000L)
                API.api_get_device_list()
            }
        } else {
            API.api_get_accessGroupId()
        }
    }
}
