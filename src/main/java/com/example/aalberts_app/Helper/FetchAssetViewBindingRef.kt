package com.example.aalberts_app.Helper

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

suspend fun api_get_templates_bindings_asset_view_body(): String {
    val templateRef = helper.templates_references.firstOrNull { it.name == "ASSET_VIEW" }?.reference
    val url = URL("${helper.api_url}/v2/applications/" + API.app_id_api + "/templates/" + templateRef)

    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.setRequestProperty("Authorization", "Bearer " + helper.token)
    try {
        val responseCode = connection.responseCode

        return if (responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            val response = reader.use { it.readText() }
            val jsonObject = JSONObject(response)
            // Only the first binding's reference is stored. A missing key throws; the catch counts
            // it as a failed attempt, so the finally block retries instead of moving on.
            helper.bindingRef_Asset_View = jsonObject.getJSONArray("bindings").getJSONObject(0).getString("reference")
            API.retry = 0
            response
        } else {
            API.retry++
            "Error: $responseCode"

        }

    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {

        connection.disconnect()
        // A failed request retries after a pause; after three failures the user is told and the error is flagged.
        if (API.retry > 0){
            if (API.retry >= 3){
                // Toasts must be shown from the main thread, and this suspend function may be
                // running elsewhere.
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                }
                API.retry = 0
                // postValue is used because this may run off the main thread.
                helper.initVariableError.postValue(true)
            }
            else {
                delay(2000)
                API.api_get_templates_bindings_asset_view()
            }
        }
        else {

            API.api_get_templates_bindings_asset_group_view()
        }
    }

}
