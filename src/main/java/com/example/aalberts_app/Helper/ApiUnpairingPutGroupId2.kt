/*
 * Sends a PUT with the stored unpairing payload to the application group named ASSET_EXPLOITATION,
 * using the shared bearer token. The shared API.retry counter decides what happens next. A 204
 * resets the counter and moves on to API.api_unpairing_groupDetails_3. Any other status, or a
 * thrown error, raises the counter. Below three, the finally block waits two seconds and calls
 * API.api_unpairing_putGroupId_2 again; at three it shows an error toast, dismisses the progress
 * bar and posts unpairingError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun api_unpairing_putGroupId_2_body(): String {
    // Only the first group whose name matches exactly is used.
    var templist: List<helper.Companion.GroupList> = helper.group_list.filter { it.name == "ASSET_EXPLOITATION" }
    var group_id = templist.firstOrNull()?.id

    val url: URL = URL("${helper.api_url}/v2/applications/" + API.app_id_api + "/groups/" + group_id)

    val conn: HttpURLConnection = url.openConnection() as HttpURLConnection

    conn.requestMethod = "PUT"
    conn.setRequestProperty("Authorization", "Bearer ${helper.token}")
    conn.doOutput = true

    conn.setRequestProperty("Content-Type", "application/json")

    var response : String = ""
    try {
        var payload = API.payload_group_details_unpair_asset

        Log.e("WHY", payload.toString())
        conn.outputStream.use { os ->
            os.write(payload.toString().toByteArray())
        }
        var responseCode : Int = conn.responseCode
        Log.w("DEBUG", "api_unpairing_putGroupId_2 : $responseCode")
        LogManager(helper.contextGlobal).addLog("UnpairingAsset groupID2 status : $responseCode")
        // Only 204 No Content counts as success, so even a 200 is treated as a failed attempt.
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            response = "Error: $responseCode"
            API.retry ++
        } else {
            response = conn.inputStream.bufferedReader().use { it.readText() }
            // Update UI views only on the main thread
            withContext(Dispatchers.Main) {
            }
            API.retry = 0

        }

    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        // Runs on success and on failure: retry, give up, or go on with the next step
        conn.disconnect()
        // Example: two failures raise retry to 1 and then 2, each followed by a two-second wait
        // and a new call. A third failure raises it to 3 and ends the chain.
        if (API.retry > 0) {
            if (API.retry < 3) {
                //delay for 2 second
                delay(2000)
                API.api_unpairing_putGroupId_2()
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal,
                        "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                API.showProgressBar!!.dismiss()
                // The counter is reset so a later unpairing starts counting from zero.
                API.retry = 0
                helper.unpairingError.postValue(true)
            }
        } else {
            API.api_unpairing_groupDetails_3()
        }
    }

    // The finally block, including any retry or next step, runs before this value is returned.
    return response
}
