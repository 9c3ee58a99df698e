/*
 * Fetches a dtwin's details for unpairing, records its bound decoder id, and stores a trimmed copy
 * in dtwinDetails_unpair_asset. The shared retry counter links attempts: success clears it, while
 * a non-200 or thrown attempt raises it. After the connection closes, the finally block picks the
 * next step: api_unpairing_putdtwins on success, a delayed api_unpairing_dtwinDetails call after a
 * failure, or a toast plus unpairingError on the third failure.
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

 suspend fun API.Companion.api_unpairing_dtwinDetails_body(): String {
    val urlConnection =
        URL("${helper.api_url}/v2/applications/"+ app_id_api.toString() +"/dtwins/"+ dtwinId_unpair_asset.toString()).openConnection() as HttpURLConnection
    urlConnection.requestMethod = "GET"
    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    urlConnection.setRequestProperty("Authorization", "Bearer ${helper.token}")
     // Reading responseCode sends the request; later reads return the same stored status.
     LogManager(helper.contextGlobal).addLog(("UnpairingAsset dtwinDetails status : ${urlConnection.responseCode}"))
    try {
        if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
            val answer = urlConnection.inputStream.bufferedReader().use { it.readText() }
            val jsonObject=JSONObject(answer)
            if (helper.extendedLog) {LogManager(helper.contextGlobal).addLog(("UnpairingAsset dtwinDetails answer : $jsonObject"))}
            // deviceId_unpair_asset
            val jsonArrayBindings = jsonObject.getJSONArray("bindings")
            // Only the first binding is read; an empty bindings array throws, and the catch counts
            // that as a failed attempt.
            deviceId_unpair_asset =jsonArrayBindings.getJSONObject(0).getJSONObject("decoder").getInt("id")
            // dtwinDetails_unpair_asset
            jsonObject.remove("id")
            jsonObject.remove("detail")
            jsonObject.remove("timeZoneId")
            jsonObject.remove("groups")
            // Keep only the access groups with id 1 or 2
            val jsonArrayAccessGroups = jsonObject.getJSONArray("accessGroups")
            val jsonArrayAccessGroups_temp=JSONArray()
            for (i in 0 until jsonArrayAccessGroups.length()) {
                val obj = jsonArrayAccessGroups.getJSONObject(i)
                if (obj.getInt("id")==1||obj.getInt("id")==2) {
                    jsonArrayAccessGroups_temp.put(obj)
                }
            }
            jsonObject.put("accessGroups",jsonArrayAccessGroups_temp)
            // Bindings become an empty array, so the stored details carry no decoder link.
            jsonObject.put("bindings",JSONArray())

            // Reparsing the text gives a separate copy that shares no nested objects with the
            // parsed response.
            dtwinDetails_unpair_asset= JSONObject(jsonObject.toString())
            Log.w("ANSWER", dtwinDetails_unpair_asset.toString())
            retry = 0
            return dtwinDetails_unpair_asset.toString()
        } else {
            retry += 1
            return "Error: ${urlConnection.responseCode}"
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        retry++
        throw e
    } finally {
        // Finally runs after each return, so the next step or retry finishes before this result
        // reaches the caller. Example: a second failure leaves retry at 2, so the code waits 2 s
        // and calls again; a third failure makes retry 3, which reports the error and resets retry
        // to 0.
        urlConnection.disconnect()
        // Retry up to 3 times, then report the error; otherwise continue with the unpairing
        if (retry > 0) {
            if (retry >= 3) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal,
                        "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                retry = 0
                helper.unpairingError.postValue(true)
            } else {
                delay(2000)
                api_unpairing_dtwinDetails()
            }
        } else {
            api_unpairing_putdtwins()
        }
    }
}
