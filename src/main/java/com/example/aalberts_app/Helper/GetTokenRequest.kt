package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun api_getToken_body(postData : String) : String {
    val url = URL("${helper.api_url}/token") // The URL
    val myConnection = url.openConnection() as HttpURLConnection // The Connection
    var answer = ""

    /**
     * Request informations set
     */
    myConnection.requestMethod = "POST"
    // Required to send a POST body; without it, outputStream throws.
    myConnection.doOutput = true
    myConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

    val exception = runCatching {
        /**
         * Send the request
         */
        myConnection.outputStream.use {
            it.write(postData.toByteArray())
        }

        // Reading responseCode sends the request, so the body has to be written before this line.
        LogManager(helper.contextGlobal).addLog("GetToken status : ${myConnection.responseCode}")

        /**
         * The request has an error
         */
        if (myConnection.responseCode != HttpURLConnection.HTTP_OK) {
            API.retry++
            answer = "Error: ${myConnection.responseCode}"
        } else {
            // Read the server response and convert the result to JSonObject that we deeply need in this project
            myConnection.inputStream.bufferedReader().use {
                answer = it.readText()
                val json = JSONObject(answer)

                // The access token is kept out of the log
                val loggedJson = JSONObject(answer)
                loggedJson.remove("access_token")
                LogManager(helper.contextGlobal).addLog("GetToken answer : $loggedJson")

                /**
                 * Set the helper variables with REST API answer's datas
                 */
                helper.token = json.getString("access_token")
                // The key includes the leading dot.
                helper.token_end = json.getString(".expires")

                Log.i("ANSWER API", helper.token_end)
            }
            API.retry = 0
        }
    }

    // disconnection is mandatory
    myConnection.disconnect()

    exception.onSuccess {
        // A retry count above zero means a non-200 answer. On the third, the user is told, the
        // counter resets and the error flag is raised. Otherwise the token request repeats after 2
        // s.
        if(API.retry > 0) {
            // We have 3 test for each request
            if(API.retry >= 3) {
                // Toasts must be shown on the main thread.
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal,"Une erreur est survenue, veuillez réessayer",Toast.LENGTH_SHORT).show()
                }
                API.retry = 0
                helper.initVariableError.postValue(true)
            } else {
                delay(2000)
                API.api_getToken(postData)
            }
        } else {
            API.api_get_applications()
        }
    }.onFailure {
        // An exception counts as a failed attempt: the request is retried or the error reported,
        // then the exception is rethrown.
        API.retry++
        if(API.retry > 0) {
            // We have 3 test for each request
            if(API.retry >= 3) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal,"Une erreur est survenue, veuillez réessayer",Toast.LENGTH_SHORT).show()
                }
                API.retry = 0
                helper.initVariableError.postValue(true)

            } else {
                delay(2000)
                API.api_getToken(postData)
            }
        } else {
            API.api_get_applications()
        }

        throw it
    }

    // Returns the raw JSON body, or "Error: <code>" on a non-200 status.
    return answer
}
