/*
 * Fetches one group's details and strips the id, children and access-group names and details from
 * them. It then checks every binding's digital twins for the name in API.dtwinName, marks that
 * twin visible and removes the names of all twins. The edited JSON is stored in
 * API.payload_group_details_unpair_asset. API.retry is shared with the API calls made from the
 * finally block. A failed attempt is repeated, and otherwise the flow goes on to the group id
 * update.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Returns the raw body on HTTP 200, the not-found message when the twin is missing, or "Error: "
 * plus the status code for any other status; a thrown failure propagates only after the finally
 * block has run.
 */
suspend fun api_unpairing_groupDetails_body(groupID: Int?): String {

    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/groups/${groupID}")

    val con: HttpURLConnection = url.openConnection() as HttpURLConnection

    con.requestMethod = "GET"
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    con.setRequestProperty("Authorization", "Bearer " + helper.token)

    var mResponse: String = ""

    try {
        // Reading the status sends the request, so a network failure lands in the catch
        LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails status : " + con.responseCode)
        if (con.responseCode == HttpURLConnection.HTTP_OK) {

                mResponse = con.inputStream.bufferedReader().use{ it.readText() }
                val obj = JSONObject(mResponse)
                obj.remove("id")
                obj.remove("children")

                if (helper.extendedLog) {
                    LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails status : " + obj)
                }

                // getJSONArray throws if the key is absent, so a group without accessGroups or
                // bindings counts as a failed attempt through the catch.
                var arr: JSONArray = obj.getJSONArray("accessGroups")
                for (i in 0 until arr.length()) {
                    arr.getJSONObject(i).remove("name")

                    arr.getJSONObject(i).remove("details")

                }

                var arr_wo: JSONArray = obj.getJSONArray("bindings")


                var twinNameFound = false

                for (i in 0 until arr_wo.length()) {
                    // Bindings with no dtwins key or an empty array are skipped.
                    if (arr_wo.getJSONObject(i).has("dtwins")) {
                        var arr_dtwins_wo: JSONArray = arr_wo.getJSONObject(i).getJSONArray("dtwins")
                        if (arr_dtwins_wo.length() > 0) {
                            for (a in 0 until arr_dtwins_wo.length()) {

                                val jsonNameWO = arr_dtwins_wo.getJSONObject(a).getString("name")


                                // Only a matching twin is made visible, but every twin loses its
                                // name below, matching or not.
                                if (jsonNameWO == API.dtwinName) {
                                    // CETTE ASSET POSSEDE DEJA LE BON TWIN EN WO
                                    twinNameFound = true
                                   arr_dtwins_wo.getJSONObject(a).put("visible", true)

                                }

                                arr_wo.getJSONObject(i).getJSONArray("dtwins").getJSONObject(a).remove("name")

                            }
                        }
                    }



                }

                if (!twinNameFound) {
                    mResponse = "Erreur : Digital Twin : " + API.dtwinName + " non trouvé"
                }

                Log.w("DEBUG", "api_get_group_details : " + obj)

                API.payload_group_details_unpair_asset = JSONObject(obj.toString())
                // The counter is reset even when the twin was not found, so the finally block
                // still goes on to the group id update.
                API.retry = 0


        } else {
            API.retry++
            mResponse = "Error: " + con.responseCode
        }

    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        con.disconnect()

        // Retry after a failed attempt (giving up after three), otherwise go on with the group id update
        if (API.retry > 0) {
            // Example: the first failure gives retry 1, so the call waits two seconds and tries
            // again; the third consecutive failure gives retry 3, so the user is told and the
            // error is posted.
            if (API.retry < 3) {
                delay(2000)
                API.api_unpairing_groupDetails()
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                }
                // Resetting the counter lets a later unpairing start counting from zero.
                API.retry = 0
                helper.unpairingError.postValue(true)
            }
        } else {
            API.api_unpairing_putGroupId()
        }
    }

    return mResponse
}
