/*
 * Fetches the application's access groups from the REST API with a GET that carries the current
 * bearer token, and appends each group to helper.access_group_id. API.retry counts failures and is
 * shared with the other requests: a non-200 answer or an exception raises it. Below three failures
 * the request repeats after two seconds. At three, an error toast and helper.initVariableError end
 * the chain, and a clean pass moves on to API.api_get_group_list.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import com.example.aalberts_app.Helper.helper.Companion.AccessGroupID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Returns the raw response body, or "Error: " followed by the status code; when an exception
 * occurs it rethrows instead of returning.
 */
internal suspend fun api_get_accessGroupId_body() : String {
    // Connect to Kheiron REST API with app_id_api
    val url = URL("${helper.api_url}/v2/applications/" + API.app_id_api + "/accessgroups")
    val myConnection = url.openConnection() as HttpURLConnection // The Connection
    var answer = ""

    // Request informations set
    myConnection.requestMethod = "GET"
    myConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    myConnection.setRequestProperty("Authorization", "Bearer " + helper.token)

    val exception = runCatching {
        /**
         * The request has an error
         */
        if (myConnection.responseCode != HttpURLConnection.HTTP_OK) {
            API.retry++
            answer = "Error: ${myConnection.responseCode}"
        } else {
            myConnection.inputStream.bufferedReader().use {
                answer = it.readText()
                val json = JSONObject(answer)

                // Every top-level key holding a JSONArray is read as a list of groups, and each
                // group needs id, name and details, so a missing field throws and takes the
                // failure path. Groups are appended, so a repeated call adds them again.
                json.keys().forEach { key ->
                    val value = json.get(key)

                    if(value is JSONArray) {
                        for(i in 0 until value.length()){
                            val arr = value.getJSONObject(i)

                            helper.access_group_id.add(AccessGroupID(arr.getInt("id"), arr.getString("name"), arr.getString("details"))) // List of all access groups of the application
                            Log.i("ANSWER API", helper.access_group_id.toString()) // The list of access groups found
                        }
                    }
                }
            }
            // Reset only after the whole body has parsed; a parse error skips this reset and is
            // counted in onFailure instead.
            API.retry = 0
        }
    }

    // disconnection is mandatory
    myConnection.disconnect()

    exception.onSuccess {
        // Example: two earlier failures leave retry at 2, and a third non-200 answer makes it 3,
        // so the toast shows and the count returns to 0.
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
                API.api_get_accessGroupId()
            }
        } else {
            API.api_get_group_list()
        }

    }.onFailure {
        // An exception counts as a failed attempt, like a non-200 answer.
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
                API.api_get_accessGroupId()
            }
        } else {
            API.api_get_group_list()
        }

        // The retry or error handling above finishes first, and then the original exception
        // reaches the caller.
        throw it
    }

    return answer
}
