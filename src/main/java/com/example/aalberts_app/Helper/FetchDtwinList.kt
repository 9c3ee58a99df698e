package com.example.aalberts_app.Helper

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Returns the raw body on HTTP 200, otherwise "Error: <code>", then chains to the details call or
 * a retry.
 */
suspend fun api_dtwin_list_body(): String {
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/dtwins")

    val urlConnection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        setRequestProperty("Authorization", "Bearer ${helper.token}")
    }

    Log.w("DEBUG DTWIN LIST", "api_dtwin_list : REQUEST : $url")

    // nom du dtwin recherché : nom de l'appareil suivi de _TRACER_SPARE
    val dtwin_traxens_section = API.deviceName + "_TRACER_SPARE"

    var answer :String = ""

    // Reading responseCode sends the request; later reads reuse the same response.
    LogManager(helper.contextGlobal).addLog("Pairing dtwinList status : ${urlConnection.responseCode}")
    try {
        if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                answer = urlConnection.inputStream.bufferedReader().use {
                    it.readText()
                }

            val jsonObject = JSONObject(answer)

            val dtwinsArray: JSONArray = jsonObject.getJSONArray("dtwins")
            Log.w("DEBUG IMPORTANT", "dtwins : $dtwinsArray")

            // Parcours du tableau pour chercher un dtwin contenant le nom recherché
            var dtwinId: Int? = null
            for (i in 0 until dtwinsArray.length()) {
                val dtwinObject: JSONObject = dtwinsArray.getJSONObject(i)
                val name = dtwinObject.optString("name")
                // Case-insensitive substring match; the first match wins.
                if (name.contains(dtwin_traxens_section, true)) {
                    Log.w("DEBUG DEEP", "dtwin : $dtwinObject")
                    dtwinId = dtwinObject.getInt("id")
                    API.dtwinId_dtwinDetails = dtwinId
                    break // On a trouvé l'élément, on peut sortir de la boucle
                }
            }
            // No match counts as a failed attempt, so the details step never runs on an earlier id
            if (dtwinId == null) API.retry++ else API.retry = 0
            Log.w("DEBUG", "api_dtwin_list : $answer")
            if (helper.extendedLog) {
                LogManager(helper.contextGlobal).addLog("Pairing dtwinList answer : ${jsonObject}")
            }
        } else {
            answer = "Error: ${urlConnection.responseCode}"
            API.retry++
        }
    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        urlConnection.disconnect()
        // Any failure count above zero means retry: after three, give up and reset; otherwise wait
        // two seconds and fetch again.
        if (API.retry > 0) {

            if (API.retry >= 3) {

                // Toast must be shown on the main thread.
                withContext(Dispatchers.Main) {
                    showListErrorToast()
                }

                API.showProgressBar!!.dismiss()
                API.retry = 0
                // postValue, as this may run off the main thread.
                helper.pairingError.postValue(true)
            } else {
                delay(2000)
                API.api_dtwin_list()
            }
        } else {
            API.api_dtwin_details()
        }
    }

    return answer
}
