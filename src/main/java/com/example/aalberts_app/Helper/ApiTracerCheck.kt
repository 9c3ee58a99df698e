/*
 * Fetches the decoder record for an id with an authorized GET and turns its first binding into a
 * status string: the twin name plus "_ok" if it contains "_TRACER_SPARE", otherwise the name plus
 * "nok". A spare tracer also sets API's device id, name and template reference. Non-200 responses
 * increment the shared API.retry counter, after which API.api_tracer_check is called again after 2
 * s. The third failure instead shows a toast on the main thread, resets the counter and posts true
 * to helper.checkTracerError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun api_tracer_check_body(id:Int):String{
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/decoders/$id")
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.setRequestProperty("Authorization", "Bearer ${helper.token}")

    // Reading responseCode performs the request; an exception here propagates before the retry
    // handling below.
    val responseCode = connection.responseCode
    LogManager(helper.contextGlobal).addLog("CheckTracer status : $responseCode")

    var returnData = ""
    var thrown: Throwable? = null
    try {
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // Success clears the counter so later failures count from zero.
                API.retry = 0
                val inputStream = connection.inputStream
                val response = inputStream.bufferedReader().use { it.readText() }
                val Json = JSONObject(response)

                if(helper.extendedLog){
                    LogManager(helper.contextGlobal).addLog("CheckTracer answer : $Json")
                }
                Log.e("DEBUG", Json.toString())
                for (key in Json.keys()) {
                    // A missing "bindings" key throws a JSONException, which is caught and handled
                    // by the retry logic below.
                    val device = Json.get("bindings")
                    if(device is JSONArray){
                        if(device.length() > 0){
                            val tracer = device.getJSONObject(0)

                            // The twin is stored as a JSON string inside the binding, so it is
                            // parsed again.
                            val dtwin = JSONObject(tracer.getString("dtwin"))
                            if(dtwin.getString("name").contains("_TRACER_SPARE")){
                                returnData = dtwin.getString("name")+"_ok"
                                API.deviceId = dtwin.getInt("id")
                                // For example, "ABCD1234_TRACER_SPARE" gives "ABCD1234".
                                API.deviceName = dtwin.getString("name").take(8)
                                API.templateReference = dtwin.getString("templateReference")
                            }else{
                                returnData = dtwin.getString("name")+"nok"
                            }
                        }else{
                            // With no bindings, the top-level device name yields a "nok" result.
                            val tracer = Json.getJSONObject("device")
                            returnData = tracer.getString("name")+"nok"
                        }
                    }
                }
            }
            else -> {
                API.retry++
                returnData = "Error: $responseCode"
            }
        }
    } catch (t: Throwable) {
        thrown = t
    }

    connection.disconnect()

    // Retry after 2 s while failures are pending; after three attempts report the error instead
    thrown?.let { error ->
        if (API.retry <= 0) throw error

        if (API.retry < 3) {
            delay(2000)
            API.api_tracer_check(id)
        } else {
            withContext(Dispatchers.Main) {
                showUnpairingErrorToast()
            }
            API.retry = 0
            helper.checkTracerError.postValue(true)
        }
        throw error
    }

    // A third consecutive non-200 response makes retry 3, so the error is reported and "Error:
    // <code>" is returned.
    if (API.retry > 0) {
        if (API.retry < 3) {
            delay(2000)
            // The retried result replaces the error string.
            returnData = API.api_tracer_check(id)
        } else {
            withContext(Dispatchers.Main) {
                showUnpairingErrorToast()
            }
            API.retry = 0
            helper.checkTracerError.postValue(true)
            return returnData
        }
    }

    return returnData
}
