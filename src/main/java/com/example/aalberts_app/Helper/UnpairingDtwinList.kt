/*
 * Finds a digital twin by name in the application's dtwin list with a GET request and stores its
 * id in API.dtwinId_unpair_asset. API.retry is shared across calls: a non-200 reply, no match or
 * an exception raises it. The finally block then retries after two seconds or, at three failures,
 * shows the toast, resets the counter and posts true to helper.unpairingError. Success resets the
 * counter and chains into API.api_unpairing_dtwinDetails.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import com.example.aalberts_app.Loading.ShowProgress
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun api_unpairing_dtwinList_body(asset: String, progressDialog: ShowProgress): String{
    API.assetName_unpair_asset = asset

    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins")
    val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setRequestProperty("Authorization", "Bearer ${helper.token}")

    // Reading responseCode sends the request here, before the try block.
    LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinList status : ${conn.responseCode}")

    var result = ""

    try {
        if (conn.responseCode != HttpURLConnection.HTTP_OK){
            API.retry++
            result = "Error: ${conn.responseCode}"
        } else {

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val jsonResponse = JSONObject(response)
            if(helper.extendedLog) LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinList answer : $jsonResponse")

            Log.w("ANSWER", response)

            val dtwinArray = jsonResponse.getJSONArray("dtwins")
            for (i in 0 until dtwinArray.length()) {
                val dtwin = dtwinArray.getJSONObject(i)
                // If several dtwins share the name, the loop keeps going and the last one's id
                // wins.
                if (dtwin.getString("name") == asset) {

                    API.dtwinId_unpair_asset = dtwin.getInt("id")

                    result = "L'Asset existe"
                }
            }

            // No match counts as a failed attempt, so the next step never runs on an earlier id
            if (result == "") {
                result = "L'Asset n'existe pas"
                API.retry++
            } else API.retry = 0
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        conn.disconnect()

        // Retry after a failed request, giving up after three attempts
        if(API.retry > 0){
            if (API.retry >= 3) {
                // The toast is shown on the main thread because this code may be running on a
                // background dispatcher.
                withContext(Dispatchers.Main) { showUnpairingErrorToast() }

                API.retry = 0
                helper.unpairingError.postValue(true)
            } else {
                delay(2_000)
                // progressDialog is only passed along here, and the value returned below still
                // reports this attempt's own outcome.
                API.api_unpairing_dtwinList(asset, progressDialog)
            }
        } else API.api_unpairing_dtwinDetails()
    }

    return result
}
