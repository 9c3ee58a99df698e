/*
 * Sends a PUT request with the group-details payload to the group named TRACER_SPARE and runs the
 * retry loop around it. API.retry is shared across attempts. A 204 response resets it to zero, and
 * the finally block then moves on to dismissProgressAndPair. Any other status, or a thrown error,
 * increments it. The finally block then waits two seconds and calls API.api_post_groupID again.
 * Once the count reaches 3, it instead shows an error toast, dismisses the progress bar, resets
 * the count and posts pairingError.
 */
package com.example.aalberts_app.Helper

import android.util.Log

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun api_post_groupID_body(): String {
    val group = helper.group_list.firstOrNull { it.name == "TRACER_SPARE" }
    val group_id = group?.id
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/groups/$group_id")
    val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
    connection.doOutput = true;
    connection.setRequestProperty("Content-Type", "application/json");

    return try{
        val outputStream: OutputStream = connection.outputStream;
        outputStream.use {
            val outputBytes: ByteArray =
                API.payload_group_details.toString().toByteArray(Charsets.UTF_8);
            it.write(outputBytes);
        }
        Log.w("DEBUG", "api_post_groupID : ${connection.responseCode}")
        val logManager = LogManager(helper.contextGlobal)
        logManager.addLog("Pairing groupID status : ${connection.responseCode}")
        // Only 204 No Content counts as success, so even a 200 response is counted as a failed
        // attempt.
        if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT){
            API.retry += 1
            "Error: "+connection.responseCode
        } else {
            API.retry = 0
            // A 204 response carries no body, so this normally returns an empty string.
            connection.inputStream.bufferedReader().use { it.readText() }
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    }finally{
        connection.disconnect()
        // This runs after both success and failure, so the next step is chosen from the retry
        // count rather than from the returned string.
        if(API.retry > 0){
            // For example, the third failed attempt raises retry to 3, which stops retrying
            // instead of scheduling a fourth request.
            if(API.retry >= 3){
                withContext(Dispatchers.Main){
                    showErrorToast()
                }
                API.showProgressBar!!.dismiss()
                API.retry = 0
                helper.pairingError.postValue(true)
            }else{
                // wait before trying the request again
                delay(2000L)
                API.api_post_groupID()
            }
        }else{
            withContext(Dispatchers.Main){
                dismissProgressAndPair()
            }
        }
    }
}
