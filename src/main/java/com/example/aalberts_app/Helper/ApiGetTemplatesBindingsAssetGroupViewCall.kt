package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the ASSET_GROUP_VIEW template and stores the reference of its first binding. It returns
 * the body or "Error: <code>".
 */
suspend fun api_get_templates_bindings_asset_group_view_body(): String {
    // Relies on apiGetTemplatesCall having filled templates_references. If there is no match, the
    // URL ends with "null".
    var asset_group = helper.templates_references.find {it.name == "ASSET_GROUP_VIEW"}
    var asset_group_ref = asset_group?.reference
    var answer : String
    val urlTcp = URL(helper.api_url + "/v2/applications/" + API.app_id_api + "/templates/" + asset_group_ref)
    val con = urlTcp.openConnection() as HttpURLConnection
    con.requestMethod = "GET"
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    con.setRequestProperty("Authorization", "Bearer " + helper.token)
    try {
        // Check de la réponse de l'appel API
        answer = if (con.responseCode == HttpURLConnection.HTTP_OK) { // 200
            val bf = BufferedReader(InputStreamReader(con.inputStream, "utf-8"))
            // This shadows the outer answer. The branch value is this body.
            val answer =
                bf.use { it.readText() }
            // getJSONArray and getJSONObject(0) throw JSONException if "bindings" is missing or
            // empty.
            var jsonObject = JSONObject(answer)

            // Bindings en positions 0 pour l'ASSET GROUP VIEW
            helper.bindingRef_Asset_Group_View = jsonObject.getJSONArray("bindings").getJSONObject(0).getString("reference")

            // Log informatif
            Log.w("BINDING1", helper.bindingRef_Tracer_View)
            Log.w("BINDING2", helper.bindingRef_Asset_View)
            Log.w("BINDING3", helper.bindingRef_Asset_Group_View)
            API.retry = 0
            answer
        } else {
            API.retry++
            answer = "Error: "+con.responseCode
            answer
        }

    } catch (e: Throwable) {
        // A thrown attempt counts as a failed one, so the finally block retries or reports it
        API.retry++
        throw e
    } finally {
        con.disconnect()
        if (API.retry > 0) {
            // After three failed attempts the user gets a toast and the counter is reset to 0.
            if (API.retry >= 3) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal, "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT)
                        .show()
                }
                API.retry = 0
                helper.initVariableError.postValue(true) // On signale au LiveData qu'il y a un problème.
            }else { // On patiente et on execute à nouveau la même requête
                delay(2000)
                API.api_get_templates_bindings_asset_group_view()
            }
        }else{ // Pas d'erreur : on enchaîne sur la requête suivante.
            // On success, the chain moves on to the device list.
            API.api_get_device_list()
        }
    }
    return answer
}
