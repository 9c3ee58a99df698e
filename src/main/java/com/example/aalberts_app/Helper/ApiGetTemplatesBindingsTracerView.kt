/*
 * Fetches the TRACER_VIEW template from the application API, stores the reference of its first
 * binding in helper.bindingRef_Tracer_View, and picks the next step using the shared API.retry
 * counter. A non-200 status or an exception counts as a failed attempt. Below three failures it
 * waits two seconds and calls API.api_get_templates_bindings_tracer_view again. At three it shows
 * the tracer-view error on the main thread, resets the counter and posts true to
 * helper.initVariableError. On success the counter is reset, the chain moves on to
 * API.api_get_templates_bindings_asset_view, and the raw body or "Error: <status>" is returned.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun api_get_templates_bindings_tracer_view_body(): String {
    Log.e("helper.templates_references",helper.templates_references.toString())
    var urlApi : String
    // If no template is named TRACER_VIEW, the reference is null and the URL ends in "null".
    val template_ref_tracer_view = helper.templates_references.find { it.name == "TRACER_VIEW" }?.reference
    urlApi = "${helper.api_url}/v2/applications/" + API.app_id_api + "/templates/" + template_ref_tracer_view
    //get tracer_view binding
    val url = URL(urlApi)
    val urlConnection = url.openConnection() as HttpURLConnection
    urlConnection.requestMethod = "GET"
    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    urlConnection.setRequestProperty("Authorization", "Bearer " + helper.token)
    var res = ""
    try {
        // Reading responseCode sends the request, so a connection failure is thrown here and
        // handled by the catch block.
        val statusCode = urlConnection.responseCode
        if (statusCode != HttpURLConnection.HTTP_OK) {
            API.retry=API.retry+1
            res = "Error: $statusCode"

        } else {
            val stream = urlConnection.inputStream
            res = stream.bufferedReader().use { it.readText() } // Convertir en texte
            val jsonObject = JSONObject(res)
            Log.e("DEBUG MSA",jsonObject.getJSONArray("bindings").toString())
            // Only the first element of "bindings" is read, so an empty array or missing key
            // throws and counts as a failed attempt.
            helper.bindingRef_Tracer_View = jsonObject.getJSONArray("bindings").getJSONObject(0).getString("reference")
            API.retry = 0
        }
    }
    catch (e: Throwable) {
        urlConnection.disconnect()
        // An exception counts as a failed attempt. Retry after a delay, giving up after three
        API.retry++
        if(API.retry>0)
        {
            if(API.retry>=3){
                withContext(Dispatchers.Main) {
                    showTracerViewError()
                }
                API.retry=0
                helper.initVariableError.postValue(true)
                throw e
            }
            else{
                delay(2000L)
                API.api_get_templates_bindings_tracer_view()
            }
            throw e
        }
        else{
            API.api_get_templates_bindings_asset_view()
            throw e
        }
    }
    urlConnection.disconnect()
    // Success sets retry to 0, so it is above zero here only when this call got a non-200 status.
    // For example, three non-200 answers in a row raise it to 1, 2 and then 3, and the third stops
    // the chain.
    if(API.retry>0 ) {
        if(API.retry>=3){
            withContext(Dispatchers.Main) {
                showTracerViewError()
            }
            API.retry=0
            helper.initVariableError.postValue(true)
        }
        else{
            delay(2000L)
            API.api_get_templates_bindings_tracer_view()
        }
    }
    else{
        API.api_get_templates_bindings_asset_view()
    }
    return res

}
