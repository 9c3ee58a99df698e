/*
 * Fetches the TRACER_SPARE group's details from the API, sets the visible flag on the scanned
 * device's digital twin, and keeps the edited JSON in API.payload_group_details. The group id
 * comes from helper.group_list, and the device name is copied from helper.scanned_device into
 * API.deviceName before the request. The shared counter API.retry is reset on HTTP 200 and raised
 * on any other code. While it is 1 or 2, the function waits 2 s and calls
 * API.api_get_group_details_is_visible; at 3 or more it shows a toast, resets the counter and
 * posts true to helper.visibleTracerError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun api_get_group_details_is_visible_body(visible: Boolean): String {
    var response = ""
    val groupe = helper.group_list.find { it.name == "TRACER_SPARE" }
    val IDgroup = groupe?.id
    API.deviceName = helper.scanned_device

    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/groups/" + IDgroup)
    val httpURLConnection = url.openConnection() as HttpURLConnection
    httpURLConnection.requestMethod = "GET"
    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    httpURLConnection.setRequestProperty("Authorization", "Bearer " + helper.token)

    // Reading responseCode sends the request, and the when below reads the same code again.
    LogManager(helper.contextGlobal).addLog("Pairing groupDetails status : ${httpURLConnection.responseCode}")
    try {
        when(httpURLConnection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                API.retry = 0
                val stream = httpURLConnection.inputStream
                val answer = stream.bufferedReader().use { it.readText() }
                val payload2 = JSONObject(answer)
                if (helper.extendedLog) LogManager(helper.contextGlobal).addLog("Pairing groupDetails answer : $payload2")

                // This strips id and children, plus each access group's name and details, from the
                // body that is later stored.
                payload2.remove("id")
                payload2.remove("children")
                val accessGroups = payload2.getJSONArray("accessGroups")
                for (i in 0 until accessGroups.length()) {
                    val group = accessGroups.getJSONObject(i)
                    group.remove("name")
                    group.remove("details")
                }

                // Each binding may hold a dtwins array of objects that each carry a name field.
                val dtwins = payload2.getJSONArray("bindings")
                var find = false

                // Sets the visibility on this device's digital twin; names of the others are dropped
                for (i in 0 until dtwins.length()) {
                    val dtwin = dtwins.getJSONObject(i)
                    if (dtwin.has("dtwins")) {
                        val dtwinsList = dtwin.getJSONArray("dtwins")
                        if (dtwinsList.length() > 0) {
                            for (y in 0 until dtwinsList.length()) {
                                val dtwinInfo = dtwinsList.getJSONObject(y)
                                val name = dtwinInfo.getString("name")
                                // Example: for scanned device ABC, the twin named ABC_TRACER_SPARE
                                // gets the flag. The break leaves only this inner loop, so twins
                                // after it in the same list keep their names, and later bindings
                                // are still walked.
                                if (name == API.deviceName + "_TRACER_SPARE") {
                                    Log.e("DTWIN", dtwinInfo.toString())
                                    Log.e("NAME", name)
                                    dtwinInfo.put("visible", visible)
                                    find = true
                                    break
                                } else {
                                    dtwinInfo.remove("name")
                                }
                            }
                        }
                    }
                }

                if (!find) {
                    response = "Erreur : Digital Twin : " + API.deviceName + "_TRACER_SPARE non trouvé"
                } else {
                    response = "ok"
                }
                // Stores a separate object parsed from the text of payload2, whether or not the
                // twin was found.
                API.payload_group_details = JSONObject(payload2.toString())
            }
            else -> {
                // The raised counter makes the retry block after disconnect run for this call.
                response = "Error: ${httpURLConnection.responseCode}"
                API.retry++
            }
        }
    } catch (e: Throwable) {
        // On any exception the same retry handling runs, but the exception is rethrown afterwards,
        // so a retry's response is never returned from here.
        httpURLConnection.disconnect()
        if (API.retry > 0) {
            // After three failed attempts the error is shown and the counter reset
            if (API.retry >= 3) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Veuillez réessayer ou vérifier votre connexion internet.", Toast.LENGTH_SHORT).show()
                }
                API.retry = 0
                helper.visibleTracerError.postValue(true)
            } else {
                delay(2000)
                API.api_get_group_details_is_visible(visible)
            }
        }
        throw e
    }
    httpURLConnection.disconnect()
    // Below three attempts the call waits 2 s and runs again, and returns the retry's response.
    if (API.retry > 0) {
        if (API.retry >= 3) {
            withContext(Dispatchers.Main) {
                Toast.makeText(helper.contextGlobal, "Veuillez réessayer ou vérifier votre connexion internet.", Toast.LENGTH_SHORT).show()
            }
            // Resetting before posting the error lets the next call start a fresh count of three.
            API.retry = 0
            helper.visibleTracerError.postValue(true)
        } else {
            delay(2000)
            response = API.api_get_group_details_is_visible(visible)
        }
    }
    return response
}
