package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class API{
    companion object{
        /**
         * Returns the response body on 204, otherwise "Error: <code>". The finally block then
         * chains the next step or a retry, and that call's result is discarded.
         */
        suspend fun api_unpairing_putdtwins(): String = withContext(Dispatchers.IO){
            val url = URL("https://api.kheiron-sp.io:443/v2/applications/$app_id_api/dtwins/$dtwinId_unpair_asset")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "PUT"
            connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
            connection.doOutput = true
            connection.setRequestProperty("Content-Type","application/json");

            try {
                val outputStream = connection.outputStream
                outputStream.use { os ->
                    val input = dtwinDetails_unpair_asset.toString().toByteArray()
                    os.write(input)
                }

                Log.w("DEBUG", "api_unpairing_putdtwins : ${connection.responseCode}")
                LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwins status : ${connection.responseCode}")

                // Only 204 No Content counts as success. Any other status increments the shared
                // retry counter that the finally block reads.
                if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    retry++
                    "Error: ${connection.responseCode}"
                } else {
                    val inputStream = connection.inputStream
                    val response = inputStream.bufferedReader().use { it.readText() }
                    // Keeps the device identifier of the entry whose id matches
                    // deviceId_unpair_asset. If none matches, the previous value stays.
                    for(i in 0..< deviceList_unpair.length()){
                        if(deviceList_unpair.getJSONObject(i).getInt("id") ==  deviceId_unpair_asset){
                            device_unpair_asset = deviceList_unpair.getJSONObject(i).getJSONObject("device").getString("identifier")
                        }
                    }
                    // Progress bar updates must run on the main thread.
                    withContext(Dispatchers.Main) {
                        showProgressBar!!.updateProgress(40)
                    }
                    response
                }
            } finally {
                connection.disconnect()
                // No failure yet: continue with the next step; otherwise retry up to three times, then report the error
                if(retry <= 0){
                    api_unpairing_dtwinList_2()
                }else if(retry < 3){
                    // Waits two seconds between attempts.
                    delay(2000)
                    api_unpairing_putdtwins()
                }else{
                    withContext(Dispatchers.Main) {
                        Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                    }
                    showProgressBar!!.dismiss()
                    // Resetting here lets a later unpairing attempt start with a fresh retry
                    // count.
                    retry = 0
                    helper.unpairingError.postValue(true)
                }
                
            }

        }
    }
}
