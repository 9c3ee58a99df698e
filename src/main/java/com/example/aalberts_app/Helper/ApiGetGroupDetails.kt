package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Returns the raw body, "Error: <code>" on a non-200 reply, or a not-found message. On success it
 * also stores the trimmed group in API.payload_group_details.
 */
suspend fun api_get_group_details_body(): String = withContext(Dispatchers.IO) {
    val group_name = "TRACER_SPARE"
    var response: String
    var id_group: Int? = null

    for (group in helper.group_list) {
        if (group.name == group_name) {
            id_group = group.id
            break // Arrête la boucle dès qu'on trouve la valeur
        }
    }

    // Set before parsing because the digital twin match below builds its expected name from
    // API.deviceName.
    API.deviceName = helper.scanned_device

    // Creation of the URL Object
    val url =
        URL("${helper.api_url}/v2/applications/" + API.app_id_api + "/groups/" + id_group)

    // Opening a connection
    val conn = (url.openConnection() as HttpURLConnection).apply {
        //Properties of the connection
        requestMethod = "GET"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        setRequestProperty("Authorization", "Bearer " + helper.token)

    }

    // Read the response
    try {
        // Log the status code; reading it sends the request, so a network failure lands in the catch
        LogManager(helper.contextGlobal).addLog("Pairing groupDetails status : " + conn.responseCode)

        // A failed status only bumps API.retry; the finally block reads that counter to decide
        // whether to call again.
        if (conn.responseCode != HttpURLConnection.HTTP_OK)
        {
            // Récupère la réponse en cas d'erreur
            API.retry += 1
            response = "Error: " + conn.responseCode
        }
        // If there are no errors
        else {
            response = conn.inputStream.bufferedReader().use { it.readText() }  // Read the response
            val json_group_details = JSONObject(response)

            if (helper.extendedLog)
            {
                LogManager(helper.contextGlobal).addLog("Pairing groupDetails answer : " + json_group_details)
            }

            //Delete useless data : id et children for "AllDevices" and "name and details for "AccessGroups"
            json_group_details.remove("id")
            json_group_details.remove("children")

            // getJSONArray throws JSONException if the key is absent; the finally block still
            // runs.
            val accessGroups = json_group_details.getJSONArray("accessGroups")
            for (i in 0 until accessGroups.length()) {
                val group = accessGroups.getJSONObject(i)
                group.remove("name")
                group.remove("details")
            }

            // Hide this device's digital twin and drop the names
            val bindings = json_group_details.getJSONArray("bindings")
            var ifAvailable = false
            for (i in 0 until bindings.length()) {
                val binding = bindings.getJSONObject(i)
                if (binding.has("dtwins")) {
                    val dtwins = binding.getJSONArray("dtwins")
                    if (dtwins.length() > 0) {
                        for (y in 0 until dtwins.length()) {
                            var name = dtwins.getJSONObject(y).getString("name")
                            // Only the twin named <deviceName>_TRACER_SPARE is hidden, but every
                            // twin loses its name.
                            if(name == API.deviceName + "_TRACER_SPARE")
                            {
                                ifAvailable = true
                                dtwins.getJSONObject(y).put("visible", false)
                            }
                            dtwins.getJSONObject(y).remove("name")
                        }
                    }
                }
            }
            if(!ifAvailable)
            {
                response = "Erreur : Digital Twin : " + API.deviceName + "_TRACER_SPARE non trouvé"
            }

            Log.w("DEBUG", "api_get_group_details : " + json_group_details)
            // Re-parsing the string gives the stored payload its own copy, independent of
            // json_group_details.
            API.payload_group_details = JSONObject(json_group_details.toString())
            API.retry = 0
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        conn.disconnect()  // Fermer la connexion même en cas d'exception
        // On error, retry after 2 seconds, up to 3 attempts
        if (API.retry > 0) {
            // Worked count: failures 1 and 2 each wait 2 s and call again; the third shows the
            // toast, resets the counter and flags pairingError.
            if (API.retry < 3) {
                //wait 2 seconds
                delay(2000L)
                API.api_get_group_details()
            } else {
                // Toast must be shown on the main thread, and this code runs on IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal,
                        "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                API.retry = 0
                // postValue because this runs off the main thread.
                helper.pairingError.postValue(true)
            }
        } else {
            // Reached only while API.retry is 0.
            API.api_post_groupID()
        }
    }

    response
}
