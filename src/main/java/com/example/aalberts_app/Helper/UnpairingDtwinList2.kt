package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

//unpair_asset2
//verifier si l'asset existe encore et memoriser son id
suspend fun api_unpairing_dtwinList_2_body() : String {
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins")
    val connection = url.openConnection() as HttpURLConnection
    connection.apply {
        requestMethod = "GET"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        setRequestProperty("Authorization", "Bearer ${helper.token}")
    }
    LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinList2 status : " + connection.responseCode)
    var answer = ""
    try {
        //CONDITION REPONSE 200
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                val ans =
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                val jsonObj = JSONObject(ans)
                if (helper.extendedLog) {
                    LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwinList2 answer : $jsonObj")
                }
                Log.w("ANSWER", ans)

                //Chercher le dtwin de l'asset et memoriser son id s'il existe
                val arr: JSONArray = jsonObj.getJSONArray("dtwins")
                // Dtwin name is the last 8 characters of the asset id plus a suffix, e.g.
                // "ABCD12345678" gives "12345678_TRACER_SPARE".
                val nameToFind = "${API.device_unpair_asset.takeLast(8)}" + "_TRACER_SPARE"
                answer = ""
                for (index in 0 until arr.length()) {
                    val objItem = arr.getJSONObject(index)
                    val name = objItem.getString("name")
                    // If several dtwins share the name, the id of the last match is kept.
                    if (name == nameToFind) {
                        API.dtwinId_unpair_asset = objItem.getInt("id")
                        answer = "L'Asset existe"
                    }
                }
                // Answer is still empty only when no dtwin matched. That counts as a failed
                // attempt, so the next step never runs on the asset's own id.
                if (answer.isNullOrEmpty()) {
                    answer = "L'Asset n'existe pas"
                    API.retry++
                } else API.retry = 0
            }
            else -> {
                // Each non-200 response counts one attempt toward the limit below.
                API.retry++
                answer = "Error: " + connection.responseCode
            }
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        connection.disconnect()
        //Nouvelle tentative apres une erreur, sinon passage a l'etape suivante
        if (API.retry > 0) {
            // After 3 failed attempts the user is told, the counter resets and the error is posted
            // instead of retrying.
            if (API.retry >= 3) {
                // Toast has to be shown on the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal,
                        "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                API.retry = 0
                helper.unpairingError.postValue(true)
            }
            else {
                // Waits 2 seconds before requesting the list again.
                delay(2000)
                API.api_unpairing_dtwinList_2()
            }
        }
        else {
            API.api_unpairing_dtwinDetails_2()
        }
    }
    // Returned only after the chained step above has finished.
    return answer
}
