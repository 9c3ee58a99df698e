/*
 * Fetches one dtwin with a bearer-token GET, strips fields from the returned JSON, fills in
 * missing binding decoders and stores the result in API.dtwinDetails_unpair_asset. The shared
 * counter API.retry decides what the finally block does next. A success continues to
 * API.api_unpairing_putdtwins_2. A failure waits and retries. The third failure shows a toast and
 * posts true to helper.unpairingError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Backend Service API call to get the dtwin detail(s) to modify it before pushing the new
 * dtwin 'digital twin'.
 */
suspend fun api_unpairing_dtwinDetails_2_body() : String {
    // Returns the cleaned JSON text on HTTP 200 or "Error: <code>" otherwise.
    var result: String = ""

    Log.e("DEBUG", API.dtwinId_unpair_asset.toString())
    //API CALL with token
    val add = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins/${API.dtwinId_unpair_asset}")
    with(add.openConnection() as HttpURLConnection) {
        requestMethod = "GET"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        setRequestProperty("Authorization", "Bearer ${helper.token}")
        // Reading responseCode sends the request, and the body is read only for a 200.
        val code = responseCode
        LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinDetails2 status : ${code}")
        try {
            if (code == HttpURLConnection.HTTP_OK) {
                InputStreamReader(inputStream, "utf-8").use {
                    val answer = it.buffered().readText()
                    //definition of json object that will represent the answer from the backend service
                    val json = JSONObject(answer)
                    if (helper.extendedLog) LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinDetails2 answer : $json")
                    // These fields are removed before the object is reused as the dtwin pushed
                    // next.
                    json.remove("id")
                    json.remove("detail")
                    json.remove("timeZoneId")
                    json.remove("groups")

                    // getJSONArray throws if accessGroups is missing, so the catch counts that as
                    // a failed attempt.
                    var accessgroups=json.getJSONArray("accessGroups")
                    for (k in 0 until accessgroups.length()) {
                        accessgroups.getJSONObject(k).remove("name")
                        accessgroups.getJSONObject(k).remove("details")
                    }

                    var bindings=json.getJSONArray("bindings")
                    for (i in 0 until bindings.length()) {
                        // A binding whose decoder is absent or JSON null gets {"id":
                        // deviceId_unpair_asset}, and existing decoders are kept.
                        if((!bindings.getJSONObject(i).has("decoder")) || bindings.getJSONObject(i).isNull("decoder") ) {
                            var deviceId=JSONObject()
                            deviceId.put("id", API.deviceId_unpair_asset )
                            bindings.getJSONObject(i).put("decoder", deviceId)
                        }
                    }
                    // The text is parsed into a fresh JSONObject, so the shared field does not
                    // hold the local instance.
                    API.dtwinDetails_unpair_asset = JSONObject(json.toString())
                    Log.w("ANSWER", API.dtwinDetails_unpair_asset.toString())
                    result = API.dtwinDetails_unpair_asset.toString()
                }
                // Clearing failures from earlier attempts makes the finally block take the push
                // path.
                API.retry = 0
            }
            else {
                //counts the number of error to stop after 3 retry
                API.retry++
                result = "Error: ${code}"
            }

        } catch (e: Throwable) {
            // An exception counts as a failed attempt, so the finally block retries or reports it
            API.retry++
            throw e
        }
        finally {
            disconnect()
            if (API.retry > 0){
                // Example: the third consecutive failure raises retry to 3, which ends the chain
                // instead of retrying.
                if(API.retry >= 3) {
                    withContext(Dispatchers.Main) {
                        apiUnpairingDtwinList2Error()
                    }
                    API.retry = 0
                    helper.unpairingError.postValue(true)
                } else {
                    // Waits 2 s by suspending the coroutine rather than blocking the thread.
                    delay(2000)
                    API.api_unpairing_dtwinDetails_2()
                }
            } else API.api_unpairing_putdtwins_2()
        }
    }
    return result
}
