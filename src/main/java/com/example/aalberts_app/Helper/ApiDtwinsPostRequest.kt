/*
 * Creates a dtwin for the scanned asset by POSTing JSON that ties the ASSET_VIEW template binding
 * to the scanned device, then moves the pairing flow along. State shared with other steps lives on
 * API: the asset, template and device values set here, the returned dtwinId, and the retry
 * counter. On HTTP 200 the counter is reset and the finally block calls API.api_group_details. A
 * failed attempt calls API.api_dtwins_Post again after two seconds. Once the counter reaches
 * three, it shows an error toast, dismisses the progress bar and posts true to pairingError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import com.example.aalberts_app.Loading.ShowProgress
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun api_dtwins_Post_body(progressDialog: ShowProgress): String {
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins")
    var result = ""
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Authorization", "Bearer ${helper.token}")
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
    }

    Log.w("DEBUG DTWINS", "api_dtwins_Post : REQUEST : $url")
    try {
        API.assetName = helper.scanned_asset
        val template = helper.templates_references.firstOrNull { it.name == "ASSET_VIEW" }
        API.templateReference = template?.reference.toString()
        API.templateBindingReferenceTracer = helper.bindingRef_Asset_View
        val device = helper.device_list.firstOrNull { it.identifier == helper.scanned_device }
        // Throws if no device in the list has the scanned identifier, so that case runs through
        // the catch and counts as a failed attempt.
        API.deviceId = device?.id!!
        val jsonObject = JSONObject().apply {
            put("name", API.assetName)
            put("details", "")
            put("timeZoneId", "Romance Standard Time")
            put("templateReference", API.templateReference)
        }
        //bindings
        val bindingsArray = JSONArray()
        val bindingObject = JSONObject().apply {
            put("reference", API.templateBindingReferenceTracer)
        }
        //decoder
        val decoderObject = JSONObject().apply {
            put("id", API.deviceId)
        }
        Log.e("DEBUG DEVICE ID", API.deviceId.toString())
        bindingObject.put("decoder", decoderObject)
        bindingsArray.put(bindingObject)
        jsonObject.put("bindings", bindingsArray)

        //accessGroups
        val accessGroupsArray = JSONArray()
        accessGroupsArray.put(JSONObject().put("id", 1))
        accessGroupsArray.put(JSONObject().put("id", 2))
        accessGroupsArray.put(JSONObject().put("id", 3))
        accessGroupsArray.put(JSONObject().put("id", 4))
        jsonObject.put("accessGroups", accessGroupsArray)

        //notificationGroups
        val notificationGroupsArray = JSONArray()
        jsonObject.put("notificationGroups", notificationGroupsArray)

        //send
        Log.w("BAD REQUEST", jsonObject.toString())
        connection.apply {
            // The body is written before responseCode is read, because reading the status is what
            // sends the request and waits for the reply.
            outputStream.use { it.write(jsonObject.toString().toByteArray()) }
            Log.w("DEBUG", "api_dtwins_Post : $responseCode")
            val logManager = LogManager(helper.contextGlobal)
            val message = "Pairing dtwinsPost status : $responseCode"
            logManager.addLog(message)
            //check if no error
            if (responseCode == HttpURLConnection.HTTP_OK) {
                withContext(Dispatchers.Main) {
                    updateProgressTo20()
                }

                // The response body is read only on 200, and its "id" is kept for later pairing
                // steps.
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                result = response
                val jsonResponse = JSONObject(response)
                // A reply without an integer "id" throws here, so a 200 with an unusable body
                // still takes the retry path.
                API.dtwinId = jsonResponse.getInt("id")
                API.retry = 0
            } else {
                API.retry++
                result = "Error: $responseCode"
            }
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        // Runs after both success and failure: either move on, retry, or give up
        connection.disconnect()
        // The counter grows on a non-200 response or an exception, so zero here means this attempt
        // succeeded.
        if (API.retry <= 0) {
            API.api_group_details()
        } else {
            // With the counter starting at zero, failures raise it to 1 and 2 and each triggers a
            // retry, while the third failure reaches 3 and gives up, so there are three attempts
            // in all.
            if (API.retry < 3) {
                delay(2000)
                API.api_dtwins_Post(progressDialog)
            } else {
                withContext(Dispatchers.Main) { showPostErrorToast() }
                API.showProgressBar!!.dismiss()
                API.retry = 0
                helper.pairingError.postValue(true)
            }
        }
    }

    // Returns only this attempt's body or error text, even when a retry was started from the
    // finally block.
    return result
}
