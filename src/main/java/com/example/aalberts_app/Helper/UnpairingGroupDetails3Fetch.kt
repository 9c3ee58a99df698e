/*
 * Fetches one group's details with an authenticated GET and removes its id, its children and each
 * access group's name and details. It then adds the unpair-asset dtwin to the first binding and
 * stores the result in API.payload_group_details_unpair_asset. The shared counter API.retry
 * decides in the finally block what happens next: retry through API.api_unpairing_groupDetails_3,
 * report the error, or continue with API.api_unpairing_putGroupId_3.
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

class UnpairingGroupDetails3Fetch(private val groupId: Int?) {

    suspend fun fetch(): String {
        val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/groups/$groupId")

        return url.openConnection().run {
            this as HttpURLConnection
            requestMethod = "GET"
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Authorization", "Bearer ${helper.token}")

            // Reading responseCode sends the request and waits for the status, so the request goes
            // out here, before the try block.
            LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails3 status : $responseCode")

            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The raw body is what fetch returns; the edited copy below reaches only
                    // API.payload_group_details_unpair_asset.
                    val content = BufferedReader(InputStreamReader(this.inputStream, Charsets.UTF_8)).use { it.readText() }

                    val jsonObject = JSONObject(content)

                    jsonObject.remove("id")
                    jsonObject.remove("children")

                    if (helper.extendedLog) { LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails3 answer : $jsonObject") }

                    // Delete "name" and "details" in each access group.
                    val accessGroups = jsonObject.getJSONArray("accessGroups")

                    for (i in 0 until accessGroups.length()) {
                        val accessGroup = accessGroups.getJSONObject(i)
                        accessGroup.remove("name")
                        accessGroup.remove("details")
                    }

                    // Add id dtwin_unpair_asset in the first dtwins.
                    val bindings = jsonObject.getJSONArray("bindings")

                    // An empty bindings array gets one binding with an empty dtwins array, so
                    // index 0 exists below.
                    if (bindings.length() == 0) {
                        val jsonObject = JSONObject().apply {
                            put("dtwins", JSONArray())
                        }
                        bindings.put(jsonObject)
                    }

                    val firstJsonObject = bindings.getJSONObject(0)
                    val dtwins = firstJsonObject.getJSONArray("dtwins")

                    val jsonObject2 = JSONObject().apply {
                        put("id", API.dtwinId_unpair_asset)
                        put("visible", true)
                    }

                    dtwins.put(jsonObject2)

                    Log.w("DEBUG", "api_unpairing_groupDetails_3 : $jsonObject")

                    // Reparsing the string stores a separate copy, so later edits to jsonObject do
                    // not reach the stored payload.
                    API.payload_group_details_unpair_asset = JSONObject(jsonObject.toString())

                    // Resetting the counter on success makes the finally block go on to
                    // API.api_unpairing_putGroupId_3.
                    API.retry = 0
                    return@run content
                } else {
                    // A non-200 status counts as a failed attempt: fetch returns the error text
                    // and the finally block handles the retry.
                    API.retry++

                    return@run "Error: $responseCode"
                }
            } catch (e: Throwable) {
                // A thrown attempt counts as a failed one, so the finally block retries or reports it
                API.retry++
                throw e
            } finally {
                disconnect()

                // After a failed request retry, giving up after three attempts; otherwise go on with the next step.
                if (API.retry > 0) {
                    // Failed attempts raise API.retry to 1 and then 2, each followed by a
                    // two-second wait and a new call. The third failure reaches 3, shows the
                    // toast, resets the counter and posts true to helper.unpairingError.
                    if (API.retry >= 3) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                        }
                        API.retry = 0
                        helper.unpairingError.postValue(true)
                    } else {
                        delay(2000L)

                        API.api_unpairing_groupDetails_3()
                    }
                } else API.api_unpairing_putGroupId_3()
            }
        }
    }
}
