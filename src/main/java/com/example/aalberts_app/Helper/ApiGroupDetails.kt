/*
 * Fetches the details of the group named ASSET_EXPLOITATION during pairing and logs the status
 * and, when helper.extendedLog is set, the answer. It then picks the next step from the shared
 * API.retry counter. Success resets the counter and continues with API.api_post_group_binding. A
 * non-200 status or an exception below three attempts waits two seconds and calls
 * API.api_group_details again. The third failure shows a toast on the main thread, dismisses
 * API.showProgressBar, resets the counter and posts true to helper.pairingError. It returns the
 * body or "Error: <status>".
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun api_group_details_body(): String {
    // A missing group gives a null id, which ends up in the URL as "null".
    val msa_asset_exploitation_ref = helper.group_list.find { it.name == "ASSET_EXPLOITATION" }?.id
    val url = URL("${helper.api_url}/v2/applications/"+API.app_id_api+"/groups/" + msa_asset_exploitation_ref)

    val urlConnection = url.openConnection() as HttpURLConnection
    urlConnection.requestMethod = "GET"
    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    urlConnection.setRequestProperty("Authorization", "Bearer " + helper.token)
    Log.w("DEBUG GROUP DETAILS","api_group_details : REQUEST : "+url)
    // The request is sent here, outside the try block, so an exception from it goes to the caller
    // and is not counted in API.retry.
    val statusCode = urlConnection.responseCode
    LogManager(helper.contextGlobal).addLog("Pairing groupDetails status : "+statusCode)
    var res = ""
    try {
        if (statusCode != HttpURLConnection.HTTP_OK) {
            res = "Error: $statusCode"
            API.retry=API.retry+1

        } else {
            val stream = urlConnection.inputStream
            res = stream.bufferedReader().use { it.readText() } // Convertir en texte
            val jsonObject = JSONObject(res)
            if (helper.extendedLog) {
                LogManager(helper.contextGlobal).addLog("Pairing groupDetails answer : " + jsonObject)
            }
            Log.w("DEBUG","api_group_details : "+res)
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
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                }
                // API.showProgressBar must already be set, otherwise the !! throws before the
                // counter is reset.
                API.showProgressBar!!.dismiss()
                API.retry=0
                helper.pairingError.postValue(true)
                throw e
            }
            else{
                delay(2000L)
                API.api_group_details()
            }
        }
        else{
            API.api_post_group_binding()
        }
        throw e
    }
    urlConnection.disconnect()
    // retry is above zero only after a non-200 status in this call. For example, failed attempts 1
    // and 2 each schedule another try, and attempt 3 ends pairing with the error.
    if(API.retry>0 ) {
        if(API.retry>=3){
            withContext(Dispatchers.Main) {
                Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
            }
            API.showProgressBar!!.dismiss()
            API.retry=0
            helper.pairingError.postValue(true)
        }
        else{
            delay(2000L)
            API.api_group_details()
        }
    }
    else{
        API.api_post_group_binding()
    }
    return res

}
