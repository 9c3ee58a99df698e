/*
 * Sends the unpairing details in API.dtwinDetails_unpair_asset as a JSON PUT for one dtwin, logs
 * the status, then uses the shared API.retry counter in its finally block to pick the next step.
 * On success it resets the counter and calls API.api_unpairing_groupDetails. On failure it waits
 * two seconds and calls API.api_unpairing_putdtwins_2 again, until a third failure closes the
 * progress dialog and posts the error.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun api_unpairing_putdtwins_2_body(): String {
        val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins/${API.dtwinId_unpair_asset}")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            // Envoi des données PUT
            connection.outputStream.use { outputStream ->
                outputStream.write(API.dtwinDetails_unpair_asset.toString().toByteArray(Charsets.UTF_8))
            }

            Log.w("DEBUG","api_unpairing_putdtwins_2 : ${connection.responseCode}")
            LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwins2 status : ${connection.responseCode}")
            // Only 204 No Content counts as success; any other status, even 200, bumps retry and
            // returns an error string.
            if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                API.retry += 1
                "Error: ${connection.responseCode}"
            } else {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                withContext(Dispatchers.Main) {
                UnpairingPutGroupIdProgress().updateProgress()
                }
                API.retry = 0
                response
            }
        } catch (e: Throwable) {
            // A thrown attempt counts as a failed one, so the finally block retries or reports it
            API.retry++
            throw e
        } finally {
            connection.disconnect()
            // Example: the first failure sets retry to 1 and the second to 2, and both are retried
            // after 2 s; the third makes it 3 and takes the error branch.
            if (API.retry > 0){
                if (API.retry < 3){
                    delay(2000)
                    API.api_unpairing_putdtwins_2()
                }
                else{
                    withContext(Dispatchers.Main) {
                        unpairingErrorToast()
                    }
                    API.showProgressBar!!.dismiss()
                    // Resetting before posting keeps the next unpairing run from inheriting these
                    // failures.
                    API.retry = 0
                    helper.unpairingError.postValue(true)
                }
            }
            else{
                API.api_unpairing_groupDetails()
            }
        }
}
