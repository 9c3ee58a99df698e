/*
 * Updates the TRACER_SPARE group by sending the group details payload in a PUT request, and logs
 * the response code through Log and LogManager. Only a 204 response counts as success and resets
 * the shared API.retry counter; any other code increments it. After disconnecting, a pending retry
 * either waits and calls API.api_post_groupID_visible again, or, once three failures accumulate,
 * resets the counter, shows the error toast on the main thread and posts true to
 * helper.visibleTracerError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ApiPostGroupIdVisibleBlock{
    // Sends the group details payload to the TRACER_SPARE group, retrying up to 3 times on failure
    suspend fun invoke(): String {
        var group: helper.Companion.GroupList? = null
        var group_id: Int? = null
        group =  helper.group_list.find { it.name == "TRACER_SPARE" }
        group_id = group?.id

        val url = URL("${helper.api_url}/v2/applications/"+API.app_id_api+"/groups/"+group_id)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.setRequestProperty("Authorization","Bearer ${helper.token}")
        conn.doOutput = true
        var status = ""
        conn.setRequestProperty("Content-Type","application/json")

        try {
            conn.outputStream.use { os ->
                os.write(API.payload_group_details.toString().toByteArray())
            }

            Log.w("DEBUG", "api_post_groupID : ${conn.responseCode}")

            var log_status_code = LogManager((helper.contextGlobal))
            log_status_code.addLog("Pairing groupID status : ${conn.responseCode}")

            // Any other code, including 200, counts as a failure and leads to a retry.
            if (conn.responseCode != HttpURLConnection.HTTP_NO_CONTENT){

                status = "Error: ${conn.responseCode}"
                // The counter lives on API, so it keeps its value across the chained retry calls.
                API.retry +=1
            }

            else {
                API.retry = 0
                status = "ok: ${conn.responseCode}"
            }

        } finally {
            conn.disconnect()
            // Retry handling also runs when the request threw
            if (API.retry > 0) {
                // For example, a third failure in a row raises retry to 3 and ends the chain here.
                if (API.retry >= 3){
                    withContext(Dispatchers.Main){showErrorToastVisible()}
                    API.retry = 0
                    helper.visibleTracerError.postValue(true)
                } else{

                    // Wait two seconds before retrying; the status returned is the retry's.
                    delay(2000L)
                    status = API.api_post_groupID_visible()
                }
            }
        }
        return status
    }
}
