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

/**
 * Fetches the application's templates and keeps only the three view templates. It returns the body
 * on 200 or "Error: <code>" otherwise, then retries or moves to the next request.
 */
suspend fun api_get_templates_body(): String {
    var answer: String
    val urlAds =
        helper.api_url + "/v2/applications/" + API.app_id_api + "/templates"
    val urlTcp = URL(urlAds)
    val con = urlTcp.openConnection() as HttpURLConnection
    con.requestMethod = "GET"
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    // The token is read at call time, so it must be set before this runs.
    con.setRequestProperty("Authorization", "Bearer " + helper.token)
    try {
        // Check de la réponse de l'appel API
        answer = if (con.responseCode == HttpURLConnection.HTTP_OK) { // 200
            val bf = BufferedReader(InputStreamReader(con.inputStream, "utf-8"))
            // The if expression yields the same text, so the outer assignment keeps it.
            answer = bf.use { it.readText() }

            val jsonArrayPropriete = JSONObject(answer)
            // On recherche et récupére chaque clé enfant
            for (key in jsonArrayPropriete.keys()) {
                val resultatAsset = jsonArrayPropriete[key] // Le contenu de la clé
                if (resultatAsset is JSONArray) {
                    for (i in 0 until resultatAsset.length()) {
                        val objet = resultatAsset.getJSONObject(i)
                        // On ne garde que les templates ASSET_VIEW, TRACER_VIEW et ASSET_GROUP_VIEW
                        if (objet.getString("name") == "ASSET_VIEW"
                            || objet.getString("name") == "TRACER_VIEW"
                            || objet.getString("name") == "ASSET_GROUP_VIEW"
                        ) {
                            // This appends only. Nothing here clears the list.
                            helper.templates_references.add(
                                helper.Companion.Templates(
                                    objet.getString("reference"),
                                    objet.getString("name"),
                                    objet.getInt("type")
                                )
                            )
                            Log.i("ANSWER API", helper.templates_references.toString())
                        }
                    }
                }
            }
            API.retry = 0
            answer
        } else {
            // This is a shared counter. Only a non-200 status increments it.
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
            // Counts 1 and 2 wait and rerun the call. At 3 the user is told, the counter resets
            // and the error is signalled.
            if (API.retry >= 3) { // 3 tentatives, ça echoue donc message d'erreur.
                // A Toast has to be shown from the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        helper.contextGlobal, "Une erreur est survenue, veuillez réessayer",
                        Toast.LENGTH_SHORT)
                        .show()
                }
                API.retry = 0
                helper.initVariableError.postValue(true) // On signale au LiveData qu'il y a un problème.
            }else { // On patiente et on execute à nouveau la même requête
                // This suspends the coroutine without blocking the thread.
                delay(2000)
                API.api_get_templates()
            }

        }else{ // Pas d'erreur : on enchaîne sur la requête suivante.
            API.api_get_templates_bindings_tracer_view()
        }
    }
    return answer
}
