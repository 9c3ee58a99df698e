/*
 * Sends the stored dtwin details payload as an authorised JSON PUT and moves the pairing flow on
 * from the result. Only a 204 response counts as success; any other status or thrown error raises
 * the shared API.retry counter. The finally block then either calls API.api_post_put_dtwins again
 * after two seconds, or after the third failure shows an error toast, dismisses the progress bar,
 * resets the counter and posts a pairing error. On success it updates progress on the main thread
 * and continues with API.api_get_group_details.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun api_post_put_dtwins_body(): String {
    val baseUrl =
        "${helper.api_url}/v2/applications/"+API.app_id_api+"/dtwins/"+API.dtwinId_dtwinDetails
    val url = URL(baseUrl)
    val connection = url.openConnection() as HttpURLConnection

    connection.requestMethod = "PUT"
    connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")

    try {
        connection.outputStream.use { os ->
            val input: ByteArray = API.payload_dtwins_details.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
        }

        LogManager(helper.contextGlobal).addLog("Pairing dtwins status : ${connection.responseCode}")
        Log.w("DEBUG", "api_post_put_dtwins : ${connection.responseCode}")

        // Example: a 400 response returns "Error: 400" and raises retry from 0 to 1, so the
        // finally block schedules another attempt.
        return if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            API.retry++
            "Error: ${connection.responseCode}"
        } else {
            API.retry = 0
            BufferedReader(InputStreamReader(connection.inputStream, "utf-8")).use { it.readText() }
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        connection.disconnect()
        // Retry a failed pairing up to three times before reporting the error
        if(API.retry > 0) {
            // A retry count of 1 or 2 tries again, and 3 ends the attempts.
            if(API.retry < 3) {
                delay(2000)
                API.api_post_put_dtwins()
            }
            else {
                withContext(Dispatchers.Main) {
                    showDtwinsErrorToast()
                }
                API.showProgressBar!!.dismiss()
                API.retry = 0
                helper.pairingError.postValue(true)
            }
        }
        else {
            withContext(Dispatchers.Main) {
                updateDtwinsProgress()
            }
            API.api_get_group_details()
        }
    }
}
