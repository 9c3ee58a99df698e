/*
 * Sends a POST that binds dtwinId, marked visible, to the ASSET_EXPLOITATION group through the
 * helper's view binding reference, then picks the next pairing step from the status code. A 204
 * resets retry, moves progress to 75 and goes on to api_dtwin_list(). Any other code or a thrown
 * error raises the shared retry counter, which leads to another attempt after two seconds or, at
 * three, to a toast and a posted pairing error.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun API.Companion.api_post_group_binding_body(): String = withContext(Dispatchers.IO) {
    // When no group has that name, specificGroup is null and the URL path gets the text "null".
    val specificGroup = helper.group_list.find { it.name == "ASSET_EXPLOITATION" }?.id
    val url = URL("${helper.api_url}/v2/applications/${app_id_api}/groups/${specificGroup}/bindings")
    with(url.openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        setRequestProperty(
            "Authorization",
            "Bearer " + helper.token
        )
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        Log.w(
            "DEBUG GROUP BINDING",
            "api_post_group_binding : REQUEST : " + url
        )
        // Copied into the shared field before the body is built, so the reference sent is the
        // helper's current value.
        templateBindingReferenceAsset = helper.bindingRef_Asset_Group_View
        Log.e("templateBindingReferenceAsset", templateBindingReferenceAsset)
        Log.e("dtwinId", dtwinId.toString())
        Log.e("groupId", specificGroup.toString())
        try {
            val jsonObject = JSONObject().apply {
                put("reference", templateBindingReferenceAsset)
                val dtwins_jsonArray = JSONArray()
                val dtwins_jsonObject = JSONObject().apply {
                    put("id", dtwinId)
                    put("visible", true)
                }
                dtwins_jsonArray.put(dtwins_jsonObject)
                put("dtwins", dtwins_jsonArray)
            }
            Log.e("DEBUG", jsonObject.toString())
            // Kotlin's toByteArray() encodes UTF-8, and use closes the stream once the body is
            // written.
            outputStream.use { it.write(jsonObject.toString().toByteArray()) }
            // Reading responseCode here sends the request and waits for the reply.
            Log.w("DEBUG", "api_post_group_binding : " + responseCode)
            LogManager(helper.contextGlobal).addLog("Pairing groupBinding status : " + responseCode.toString())

            // The value of this when is the function's result: the response body on 204, otherwise
            // "Error: " plus the code.
            when (responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    retry = 0
                    BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use {
                        it.readText()
                    }
                }
                else -> {
                    retry++
                    "Error: ${responseCode}"
                }
            }
        } catch (e: Throwable) {
            // A thrown attempt counts as a failed one, so the finally block retries or reports it
            retry++
            throw e
        } finally {
            // Runs after every attempt: give up after 3 failures, retry, or go on to the dtwin list
            disconnect()
            // A nonzero retry means this attempt failed.
            if (retry > 0) {
                // retry lives outside this function and keeps its count between calls; from 0,
                // three failures take it to 3.
                if (retry >= 3) {
                    // Toasts must be shown on the main thread, hence the switch away from the IO
                    // dispatcher.
                    withContext(Dispatchers.Main) {
                        // Create the text message for the toast
                        val text: CharSequence = "Une erreur est survenue, veuillez réessayer"
                        val duration: Int = Toast.LENGTH_SHORT

                        val toast = Toast.makeText(helper.contextGlobal, text, duration)
                        toast.show()
                    }

                    showProgressBar!!.dismiss()
                    retry = 0
                    helper.pairingError.postValue(true)
                } else {
                    // Below three failures, pause two seconds, then hand over to
                    // api_post_group_binding().
                    delay(2000)
                    api_post_group_binding()
                }
            } else {
                withContext(Dispatchers.Main) {
                    showProgressBar!!.updateProgress(75)
                }
                api_dtwin_list()
            }
        }
    }
}
