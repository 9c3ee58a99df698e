package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun api_get_group_list_body() : String{
    val url = URL("${helper.api_url}/v2/applications/${API.app_id_api}/groups") // connect URL
    val conn:HttpURLConnection = url.openConnection() as HttpURLConnection // connection to URL with the HTTP client
    conn.requestMethod = "GET" // settings of the connection
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded") // settings of the connection

    conn.setRequestProperty("Authorization", "Bearer ${helper.token}")// settings of the connection
    var result = ""
    var error : Throwable? = null

    try {
        // check if connection success
        if(conn.responseCode != HttpURLConnection.HTTP_OK)
        {API.retry++
            result="Error: ${conn.responseCode}"
        }

        else
        {
            result = conn.inputStream.bufferedReader().use{ it.readText()} // if connection success store the json string
            var dataJSON = JSONObject(result) // data json = hierarchied object (JSON)

            dataJSON.keys().forEach { key ->
                val value = dataJSON.get(key)
                if(value is JSONArray){ // Check if [values of the object] is a JSONArray ("groups" value is a JSONArray "[]")
                    for (i in 0..< value.length())
                    {
                        var item = value.getJSONObject(i)
                        var accessGroup = item.getJSONArray("accessGroups")// get access group data
                        // An empty accessGroups array throws a JSONException here, which the outer
                        // catch records, so the rest of the parse is abandoned.
                        var accessGroupId = accessGroup.getJSONObject(0)
                        var name = item.getString("name")// get group name
                        if((name == "ASSET_ARCHIVES") || (name == "ASSET_EXPLOITATION")|| (name == "TRACER_SPARE"))
                        {
                            // templateReference and parentId are optional; missing values fall
                            // back to "" and 0.
                            var templateReference = ""
                            try
                            { templateReference= item.getString("templateReference") }
                            catch(e:JSONException)
                            { }

                            var parentId = 0
                            try
                            { parentId= item.getInt("parentId") }
                            catch(e:JSONException)
                            { }

                            helper.group_list.add(helper.Companion.GroupList(item.getInt("id"),
                                item.getString("name"),
                                templateReference,
                                parentId,
                                accessGroupId.getInt("id")
                            ))// extract all needed info in objects
                            Log.i("ANSWER API", helper.group_list.toString())// log the collected groups
                        }

                    }
                }
            }
            API.retry = 0
            // Set only once every item has been parsed without an exception.
            helper.isAppRunning = true
        }



    }
    catch(ex: Throwable)
    {
        error = ex
        API.retry++ // an exception counts as a failed attempt
    }

    // Disconnect before any delay or retry, on success and failure alike.
    conn.disconnect()

    // After a failed attempt (API.retry > 0) wait and call the API again,
    // giving up after 3 attempts
    if(error != null)
    {  // is true if error
        // An exception (such as a parse error after a 200) has been counted above, so it is
        // retried like a non-200 answer.
        if(API.retry > 0)
        {   //check if an error has occur and if retry is upper than 0 (0 is default value)
            if (API.retry >= 3) { //if 3 or more, stop trying connect and throw exception
                withContext(Dispatchers.Main) {
                    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                }
                // Reset before rethrowing so the next call starts counting from zero.
                API.retry = 0
                helper.initVariableError.postValue(true)

                throw error!!
            } else {
                delay(2000)
                API.api_get_group_list() //retry to connect
                throw error!!
            }
        }
        else {
            helper.startActionEnded.postValue(true)
            throw error!!
        }
    }

    else if(API.retry > 0)
    { // check retry number (0 is default value)
        if (API.retry >= 3) { //if 3 or more, stop trying connect
            withContext(Dispatchers.Main) {
                Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
            }
            API.retry = 0
            helper.initVariableError.postValue(true)
        } else {
            delay(2000) //await 2 seconds
            API.api_get_group_list() //retry to connect
        }
    }
    else // if no error are occur
    {
        helper.startActionEnded.postValue(true)
    }

    // Returns the raw JSON body on success, or "Error: <code>" for a non-200 status.
    return result
}
