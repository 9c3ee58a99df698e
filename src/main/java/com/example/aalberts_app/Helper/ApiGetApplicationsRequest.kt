/*
 * Fetches the application list from the API with a bearer-token GET, looks for the entry whose
 * name and id both match the configured target, and publishes it to API and helper. API.retry is
 * shared state that counts consecutive failures: a non-200 status or a thrown error raises it, and
 * a full pass resets it to 0. The finally block then decides what happens next: it chains to
 * API.api_get_templates on success, waits and calls API.api_get_applications after a failure, or
 * reports an error.
 */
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

internal suspend fun api_get_applications_body(): String {
    var answer = ""
    val url = URL("${helper.api_url}/v2/applications")
    val httpURLConnection = url.openConnection() as HttpURLConnection //Declaring object of type HttpURLConnection
    httpURLConnection.requestMethod = "GET" // Setting request method to GET
    httpURLConnection.setRequestProperty(
        "Content-Type",
        "application/x-www-form-urlencoded"
    )
    httpURLConnection.setRequestProperty("Authorization", "Bearer ${helper.token}")

    try {
        // Any status other than 200 skips parsing, and a string such as "Error: 401" is returned
        // once the finally block has run.
        if (httpURLConnection.responseCode != HttpURLConnection.HTTP_OK) {
            // Count the failed attempt so the request is retried
            API.retry ++
            answer =  "Error: ${httpURLConnection.responseCode}"
        } else {
            answer =
                httpURLConnection.inputStream.bufferedReader().use { it.readText() }

        val jsonObject = JSONObject(answer)
        Log.w("INIT TEST",jsonObject.toString())

        // Only top-level values that are JSON arrays are searched. Each element must be an object
        // with string fields name and id, otherwise getJSONObject or getString throws into the
        // catch.
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Traitez la valeur selon sa clé
            val value = jsonObject[key]
            if (value is JSONArray) {
                for (i in 0 until value.length()) {
                    val jsonObject2 = value.getJSONObject(i)
                    // Both name and id must match. postValue is used because this runs off the
                    // main thread.
                    if (jsonObject2.getString("name") == helper.app_name_cible && jsonObject2.getString(
                            "id"
                        ) == helper.app_id_cible) {
                        API.app_id_api = jsonObject2.getString("id")

                        helper.app_name.postValue((jsonObject2.getString("name")))
                        helper.app_id.postValue((jsonObject2.getString("id")))

                        Log.i("ANSWER API", jsonObject2.getString("name"))
                        Log.i("ANSWER API", jsonObject2.getString("id"))
                    } else {
                        Log.i("ANSWER", "Not target APP")
                    }
                }
            }
        }
        // Resetting here lets the finally block take the success branch.
        API.retry = 0
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    }finally {
        // Clean up the HTTP connection
        httpURLConnection.disconnect()

        // API.retry persists between calls, so failures 1 and 2 wait 2 seconds and call again. The
        // third consecutive failure reaches 3, which shows the toast, resets the counter and sets
        // initVariableError.
        if (API.retry > 0){
            if (API.retry >=3){
                // Show error using Toast after 3 retries
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal,
                        "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT).show()
                }
                API.retry = 0
                helper.initVariableError.postValue(true)
            }else{
                delay(2000) // Await 2sec
                API.api_get_applications() // Retry with incrementation API.retry
            }
        }else{
            API.api_get_templates()
        }
    }
    return answer
}
