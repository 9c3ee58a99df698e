/*
 * Looks up a scanned asset among the application's digital twins with an authenticated GET and
 * returns a status string for it. The request reads shared state from helper (base URL, token,
 * context) and from API (application id, retry counter). It writes the matched twin's template
 * reference and the asset name back into API. Failures raise API.retry, and the finally block then
 * either waits two seconds and calls API.api_asset_check again, or, after the third failure in a
 * row, shows a toast on the main thread and posts true to helper.checkAssetError.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun api_asset_check_body(asset_name : String): String {
    val url = URL("${helper.api_url}/v2/applications/"+API.app_id_api+"/dtwins")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    conn.setRequestProperty("Authorization", "Bearer " + helper.token)
    // Reading responseCode here sends the request, before the try block is entered.
    LogManager(helper.contextGlobal).addLog("CheckAsset status : "+conn.responseCode)
    var data = ""
    var result = ""
    try {
        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
            // SUCCESS
            API.retry = 0
            data = conn.inputStream.bufferedReader().use { it.readText() }
            val jsonObj = JSONObject(data)
            if (helper.extendedLog)
                LogManager(helper.contextGlobal).addLog("CheckAsset answer : "+jsonObj)

            val jsonArray = jsonObj.getJSONArray("dtwins")
            // The loop never breaks on a match, so a later dtwin with the same name overwrites
            // result and the template reference.
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i)
                // This runs on each pass, so API.assetName is set only when the dtwins array is
                // non-empty, whether or not any entry matches.
                API.assetName = helper.scanned_asset
                if(jsonObj.getString("name") == asset_name)
                {
                    API.templateBindingReferenceTracer = jsonObj.getString("templateReference")
                    if(jsonObj.getJSONArray("groups").length() > 0)
                    {
                        // Only the first group's name is reported, even if the twin belongs to
                        // several groups.
                        val jsonObj1 = jsonObj.getJSONArray("groups").getJSONObject(0)
                        result = "L\'Asset existe et est dans le groupe : " + jsonObj1.getString("name")
                        LogManager(helper.contextGlobal).addLog("CheckAsset result : L Asset existe dans le groupe : "  + jsonObj1.getString("name"))
                    }
                    else
                    {
                        // A match with no groups leaves this non-empty text, so the not-found
                        // fallback below is skipped.
                        result = "groups array length 0"
                        LogManager(helper.contextGlobal).addLog("CheckAsset result : L Asset n existe pas")
                    }
                }
            }
            if(result == "")
            {
                result = "L\'Asset n\'existe pas"
                LogManager(helper.contextGlobal).addLog("CheckAsset result : L Asset n existe pas")
            }
        }
        else
        {
            // FAILURE
            API.retry++
            result = "Error: ${conn.responseCode}"
        }
    }
    finally {
        conn.disconnect()
        // A 200 resets retry, so only failures in a row count toward the three.
        if(API.retry > 0)
        {
            // Example: a first failure gives retry 1, so the call waits and tries again; a third
            // failure in a row reaches 3, shows the toast and clears the counter.
            if(API.retry >= 3)
            {
                // Show an error toast after three failed attempts
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT)
                        .show()
                }
                API.retry = 0
                helper.checkAssetError.postValue(true)
            }
            else
            {
                // Making another time api_asset_check function
                delay(2000)
                // The retry's answer is this call's answer.
                result = API.api_asset_check(asset_name)
            }
        }
    }
    return result
}
