/*
 * Fetches one group's details over HTTP GET and turns the response into the update payload for the
 * unpairing step. It strips the group's id, children and the name and details of each access
 * group, and finds the dtwin named API.assetName_unpair_asset in the "Connection Asset" binding.
 * That dtwin's id goes into API.dtwinId_unpair_asset, the dtwin is dropped from the binding, and
 * the result is stored in API.payload_group_details_unpair_asset. API.retry is shared across
 * attempts: the finally block either calls this step again, reports the failure, or goes on to
 * API.api_unpairing_putGroupId_2.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the raw response body, or "Error: " followed by the status code, but only after the
 * finally block has started the retry or the next step.
 */
suspend fun api_unpairing_groupDetails_2_body(groupId: Int?) : String {
    val url = URL("${helper.api_url}/v2/applications/" + API.app_id_api + "/groups/" + groupId)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setRequestProperty("Authorization", "Bearer " + helper.token)

    var answer = ""
    try {
        // Reading responseCode sends the request, inside the try so that a network failure is
        // counted; later reads return the same status.
        LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails2 status : " + conn.responseCode)
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            API.retry += 1
            answer = "Error: ${conn.responseCode}"
        } else if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            answer = conn.inputStream.bufferedReader().use { it.readText() }
            (JSONObject(answer)).run {
                if(helper.extendedLog) LogManager(helper.contextGlobal).addLog("UnpairingAsset groupDetails2 answer : " + this)

                /** Creation of the payload for api_unpairing_putGroupId_2 **/
                remove("id")
                remove("children")
                // Access groups are edited in place, so their trimmed form ends up in the stored
                // payload.
                var accessGroups = getJSONArray("accessGroups")
                for(i in 0 until accessGroups.length()){
                    val accessGroup = accessGroups.getJSONObject(i)
                    accessGroup.remove("name")
                    accessGroup.remove("details")
                }
                val bindings = getJSONArray("bindings")
                var index = 0
                var trouv = false
                // The first binding named "Connection Asset" is used; if none matches, index stays
                // 0.
                for (i in 0 until bindings.length()) {
                    val binding = bindings.getJSONObject(i)
                    if (binding.getString("name") == "Connection Asset") {
                        index = i
                        trouv = true
                        break
                    }
                }
                if (!trouv) {
                    JSONObject().put("error", "Binding for Connection Asset not found in the group")
                }
                var dtwins = bindings.getJSONObject(index).getJSONArray("dtwins")
                // Only the first dtwin with a matching name is removed. For example, [A, B, C]
                // with B matching becomes [A, NULL, C], and removeNull then turns it into [A, C].
                for (i in 0 until dtwins.length()) {
                    val dtwin = dtwins.optJSONObject(i)
                    if (dtwin != null && dtwin.getString("name") == API.assetName_unpair_asset) {
                        API.dtwinId_unpair_asset = dtwin.getInt("id")
                        dtwins.put(i, JSONObject.NULL)
                        break
                    }
                }
                dtwins = removeNull(dtwins)
                bindings.getJSONObject(index).put("dtwins", dtwins)
                Log.w("DEBUG", "api_unpairing_groupDetails_2 : " + this.toString())
                // Parsing the string again gives a separate object, so later changes to this one
                // do not reach the stored payload.
                API.payload_group_details_unpair_asset = JSONObject(this.toString())
                // A group without that binding counts as a failed attempt, so this payload is never sent
                if (trouv) API.retry = 0 else API.retry++
            }
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        conn.disconnect()
        // Retry up to three times, then report the failure; otherwise go on with the group update
        if (API.retry > 0){
            if (API.retry >= 3) {
                withContext(Dispatchers.Main){
                    unpairingErrorToast()
                }
                API.retry = 0
                helper.unpairingError.postValue(true)
            } else {
                delay(2000)
                API.api_unpairing_groupDetails_2()
            }
        } else {
            API.api_unpairing_putGroupId_2()
        }
    }
    return answer
}

/**
 * Builds a new array in the same order, leaving out both null and JSONObject.NULL entries.
 */
private fun removeNull(array: JSONArray): JSONArray {
    val result = JSONArray()
    for (i in 0 until array.length()) {
        val item = array.opt(i)
        if (item != null && item != JSONObject.NULL) {
            result.put(item)
        }
    }
    return result
}
