package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches one dtwin and strips id, details, timeZoneId and groups. It empties bindings, stores the
 * result in API.payload_dtwins_details, then calls api_post_put_dtwins. It returns the raw JSON or
 * "Error: <code>".
 */
suspend fun api_dtwin_details_body(): String {
    val url = URL("${helper.api_url}/v2/applications/"+ API.app_id_api+ "/dtwins/" + API.dtwinId_dtwinDetails)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setRequestProperty("Authorization", "Bearer " + helper.token)
    Log.w("DEBUG DTWIN DETAILS", "api_dtwin_details : REQUEST : " + url)
    Log.w("DEBUG DTWIN DETAILS", "api_dtwin_details : " + conn.responseCode)
    LogManager(helper.contextGlobal).addLog("Pairing dtwinDetails status : "+conn.responseCode)
    var data = ""
    try {
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            data = conn.inputStream.bufferedReader().use { it.readText() }
            Log.w("DEBUG DTWIN DETAILS", "api_dtwin_details : " + data)
            val jsonObj = JSONObject(data)
            // Remove the fields not kept in the payload and reset the bindings
            jsonObj.remove("id")
            jsonObj.remove("details")
            jsonObj.remove("timeZoneId")
            jsonObj.remove("groups")
            jsonObj.put("bindings", JSONArray())
            // Reparsing the string builds a separate object, so later edits to jsonObj don't reach
            // the payload.
            API.payload_dtwins_details = JSONObject(jsonObj.toString())
            if (helper.extendedLog)
                LogManager(helper.contextGlobal).addLog("Pairing dtwinDetails answer : "+jsonObj)
            API.retry = 0
        }
        else
        {
            API.retry++
            data = "Error: ${conn.responseCode}"
        }
    }
    catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    }
    finally {
        conn.disconnect()
        // A 200 resets API.retry, so api_post_put_dtwins runs only after a good answer.
        if(API.retry > 0)
        {
            if(API.retry >= 3)
            {
                // Show an error toast after three failed attempts
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT)
                        .show()
                }
                // Hide Progress Bar
                API.showProgressBar!!.dismiss()
                API.retry = 0
                helper.pairingError.postValue(true)
            }
            else
            {
                // Making another time api_ function
                delay(2000)
                // The retry's outcome is not returned to this caller.
                API.api_dtwin_details()
            }
        }
        else
        {
            // Passing to post_put
            API.api_post_put_dtwins()
        }
    }

    return data
}
