/*
 * Sends the unpair group payload as a PUT to the group named TRACER_SPARE, and the shared
 * API.retry counter decides what runs next. On 204 the counter is reset, the progress bar is set
 * to 80, and the finally block moves on to api_unpairing_groupDetails_2; otherwise it calls
 * api_unpairing_putGroupId again after two seconds or reports the error.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun API.Companion.api_unpairing_putGroupId_body(): String = withContext(Dispatchers.IO) {
    // If no group has that name, the null id goes into the path as the text "null".
    val mURL = URL("${helper.api_url}/v2/applications/"+API.app_id_api+"/groups/"+helper.group_list.find { group-> group.name == "TRACER_SPARE" }?.id)
    with(mURL.openConnection() as HttpURLConnection) {
        requestMethod = "PUT"
        setRequestProperty("Authorization", "Bearer "+helper.token)
        doOutput = true
        setRequestProperty("Content-Type", "application/json")

        try {
            outputStream.use { it.write(API.payload_group_details_unpair_asset.toString().toByteArray()) }
            Log.w("DEBUG", "api_unpairing_putGroupId : "+responseCode)
            LogManager(helper.contextGlobal).addLog("UnpairingAsset groupID status : "+responseCode)

            var log_text = ""
            // Only 204 counts as success; any other code becomes an error string and the body is
            // not read.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                API.retry += 1
                log_text = "Error: $responseCode"
            } else {
                log_text = inputStream.bufferedReader().use { it.readText() }

                withContext(Dispatchers.Main) {
                    API.showProgressBar!!.updateProgress(80)
                }
                API.retry = 0
            }
            log_text
        } catch (e: Throwable) {
            // A thrown attempt counts as a failed one, so the finally block retries or reports it
            API.retry++
            throw e
        } finally {
            disconnect()

            // Retry the request up to three times before reporting the failure
            if (API.retry <= 0) {
                API.api_unpairing_groupDetails_2()
            } else if (API.retry < 3) {
                delay(2000)
                API.api_unpairing_putGroupId()
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT)
                        .show()
                }
                API.showProgressBar!!.dismiss()
                API.retry = 0
                helper.unpairingError.postValue(true)
            }
        }
    }
}
