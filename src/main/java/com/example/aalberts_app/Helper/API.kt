/*
 * Holds the shared state and suspend entry points for the app's REST calls that handle tokens,
 * applications, templates, devices, groups and dtwins. Each entry point hands a blocking call to
 * Dispatchers.IO. Callers and those calls exchange data through the mutable companion fields, so a
 * field such as app_id_api or a lateinit payload must be set before the call that reads it.
 * Unpairing is a chain: api_unpairing_putdtwins PUTs the stored dtwin details, finds the paired
 * device's identifier, then calls api_unpairing_dtwinList_2, retrying failed attempts and
 * reporting through a toast and helper.unpairingError.
 */
package com.example.aalberts_app.Helper

import android.util.Log
import android.widget.Toast
import com.example.aalberts_app.Loading.ShowProgress

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class API {
    companion object {

        /**
         * api_unpairing_putdtwins scans this array for the entry whose "id" equals
         * deviceId_unpair_asset, so each entry must carry an int "id" and a "device" object with a
         * string "identifier", or getInt/getJSONObject throws.
         */
        var deviceList_unpair = JSONArray()

        /**
         * Set by api_dtwins_Post and api_unpairing_dtwinList; api_unpairing_putdtwins dereferences
         * it with !!, so one of them must run first or a NullPointerException is thrown.
         */
        var showProgressBar: ShowProgress? = null

        /**
         * withContext suspends the caller while the blocking work runs on the IO pool, then
         * resumes the caller on its own dispatcher with the result; every wrapper below follows
         * this pattern.
         */
        suspend fun api_getToken(postData: String): String? {
            return withContext(Dispatchers.IO) {
                api_getToken_body(postData)
            }
        }

        suspend fun api_get_applications(): String? {
            return withContext(Dispatchers.IO) {
                api_get_applications_body()
            }
        }

        /**
         * Inserted unescaped into the unpairing PUT path, so it must hold the application id
         * before that call.
         */
        var app_id_api: String = ""

        suspend fun api_get_templates(): String? {
            return withContext(Dispatchers.IO) {
                api_get_templates_body()
            }
        }

        var templateReference: String = ""

        var templateBindingReferenceTracer: String = ""

        var templateBindingReferenceAsset: String = ""

        suspend fun api_get_templates_bindings_tracer_view(): String? {
            return withContext(Dispatchers.IO) {
                api_get_templates_bindings_tracer_view_body()
            }
        }

        suspend fun api_get_templates_bindings_asset_view(): String? {
            return withContext(Dispatchers.IO) {
                api_get_templates_bindings_asset_view_body()
            }
        }

        suspend fun api_get_templates_bindings_asset_group_view(): String? {
            return withContext(Dispatchers.IO) {
                api_get_templates_bindings_asset_group_view_body()
            }
        }

        suspend fun api_get_device_list(): String? {
            return withContext(Dispatchers.IO) {
                api_get_device_list_body()
            }
        }

        var deviceName = ""

        suspend fun api_get_accessGroupId(): String? {
            return withContext(Dispatchers.IO) {
                api_get_accessGroupId_body()
            }
        }

        suspend fun api_get_group_list(): String? {
                return withContext(Dispatchers.IO) {
                api_get_group_list_body()
            }
        }

        suspend fun api_tracer_check(
            id: Int
        ): String {
            return withContext(Dispatchers.IO) {
                api_tracer_check_body(id)
            }
        }

        suspend fun api_asset_check(
            input_asset: String
        ): String {
            return withContext(Dispatchers.IO) {
                api_asset_check_body(input_asset)
            }
        }

        var assetName = ""

        var deviceId = 0

        /**
         * Shared failure counter for api_unpairing_putdtwins; it goes back to 0 after a success or
         * after the final failed attempt, so each new unpairing run starts counting from zero.
         */
        var retry = 0

        suspend fun api_dtwins_Post(
            progressDialog: ShowProgress
        ): String {
            // Stored before switching threads so code running on IO can later update or dismiss
            // the same dialog.
            showProgressBar = progressDialog
            return withContext(Dispatchers.IO) {
                api_dtwins_Post_body(progressDialog)
            }
        }

        /**
         * lateinit: reading it before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var payload_group_details: JSONObject

        suspend fun api_group_details(
        ): String {
            return withContext(Dispatchers.IO) {
                api_group_details_body()
            }
        }

        suspend fun api_post_group_binding(): String? {
            return withContext(Dispatchers.IO) {
                api_post_group_binding_body()
            }
        }

        suspend fun api_dtwin_list(): String? {
            return withContext(Dispatchers.IO) {
                api_dtwin_list_body()
            }
        }

        var dtwinId_dtwinDetails = 0

        suspend fun api_dtwin_details(): String? {
            return withContext(Dispatchers.IO) {
                api_dtwin_details_body()
            }
        }

        var dtwinId = 0

        lateinit var payload_dtwins_details: JSONObject

        suspend fun api_post_put_dtwins(): String? {
            return withContext(Dispatchers.IO) {
                api_post_put_dtwins_body()
            }
        }

        suspend fun api_get_group_details(): String? {
            return withContext(Dispatchers.IO) {
                api_get_group_details_body()
            }
        }

        suspend fun api_post_groupID(): String? {
            return withContext(Dispatchers.IO) {
                api_post_groupID_body()
            }
        }

        suspend fun api_unpairing_dtwinList(
            input_asset: String,
            progressDialog: ShowProgress
        ): String? {
            showProgressBar = progressDialog
            return withContext(Dispatchers.IO) {
                api_unpairing_dtwinList_body(input_asset, progressDialog)
            }
        }

        suspend fun api_unpairing_dtwinDetails(): String {
            return withContext(Dispatchers.IO) {
                api_unpairing_dtwinDetails_body()
            }
        }

        var deviceId_unpair_asset: Int = 0

        /**
         * Serialized as the PUT body by api_unpairing_putdtwins; it must be assigned before that
         * call.
         */
        lateinit var dtwinDetails_unpair_asset: JSONObject

        var dtwinId_unpair_asset = 0

        lateinit var payload_group_details_unpair_asset: JSONObject

        /**
         * Only the try block's value is returned; the chained or retried call made in finally has
         * its result discarded, and when the try threw, that exception still propagates after
         * finally finishes.
         */
        suspend fun api_unpairing_putdtwins(): String = withContext(Dispatchers.IO){
            val url = URL("${helper.api_url}/v2/applications/$app_id_api/dtwins/$dtwinId_unpair_asset")
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "PUT"
            connection.setRequestProperty("Authorization", "Bearer ${helper.token}")
            connection.doOutput = true
            connection.setRequestProperty("Content-Type","application/json");

            try {
                // The body is written and the stream closed by use before responseCode is read,
                // which sends the request.
                val outputStream = connection.outputStream
                outputStream.use { os ->
                    val input = dtwinDetails_unpair_asset.toString().toByteArray()
                    os.write(input)
                }

                // HttpURLConnection caches the response code, so the later reads do not resend the
                // request.
                Log.w("DEBUG", "api_unpairing_putdtwins : ${connection.responseCode}")
                LogManager(helper.contextGlobal).addLog("UnpairingAsset dtwins status : ${connection.responseCode}")

                // Success means exactly 204; any other status, including 200, counts as a failed
                // attempt.
                if (connection.responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    retry++
                    "Error: ${connection.responseCode}"
                } else {
                    val inputStream = connection.inputStream
                    val response = inputStream.bufferedReader().use { it.readText() }
                    // If no entry matches, device_unpair_asset keeps its previous value (initially
                    // empty); if several match, the last one wins.
                    for(i in 0..< deviceList_unpair.length()){
                        if(deviceList_unpair.getJSONObject(i).getInt("id") ==  deviceId_unpair_asset){
                            device_unpair_asset = deviceList_unpair.getJSONObject(i).getJSONObject("device").getString("identifier")
                        }
                    }
                    // The progress dialog is a UI object, so the update is posted to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        showProgressBar!!.updateProgress(40)
                    }
                    // Reset so the finally block sees no failure and moves on to the next step.
                    retry = 0
                    response
                }
            } catch (e: Throwable) {
                // A thrown attempt counts as a failed one, so the finally block retries or reports it
                retry++
                throw e
            } finally {
                connection.disconnect()
                // No failure yet: continue with the next step; otherwise retry up to three times, then report the error
                if(retry <= 0){
                    api_unpairing_dtwinList_2()
                }else if(retry < 3){
                    delay(2000)
                    // Trace: first failure sets retry to 1, so it waits 2 s and calls again; a
                    // second failure gives 2 and one more try; a third gives 3 and takes the error
                    // branch, so at most three attempts are made.
                    api_unpairing_putdtwins()
                }else{
                    withContext(Dispatchers.Main) {
                        Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
                    }
                    showProgressBar!!.dismiss()
                    retry = 0
                    // postValue may be called from this IO thread; LiveData delivers the value to
                    // observers on the main thread.
                    helper.unpairingError.postValue(true)
                }
                
            }

        }

            /**
             * Second phase of unpairing, reached from the finally block of api_unpairing_putdtwins
             * after a successful PUT.
             */
            suspend fun api_unpairing_dtwinList_2(): String? {
                return withContext(Dispatchers.IO) {
                    api_unpairing_dtwinList_2_body()
                }
            }

            suspend fun api_unpairing_dtwinDetails_2(): String {
                return withContext(Dispatchers.IO) {
                    api_unpairing_dtwinDetails_2_body()
                }
            }

            suspend fun api_unpairing_putdtwins_2(): String {
                return withContext(Dispatchers.IO) {
                    api_unpairing_putdtwins_2_body()
                }
            }


        var assetName_unpair_asset = ""

        var device_unpair_asset = ""

        var dtwinName = ""

        suspend fun api_unpairing_groupDetails(): String? {

            // Built from the identifier found during the PUT, e.g. "ABC" gives "ABC_TRACER_SPARE";
            // with no match it becomes "_TRACER_SPARE".
            dtwinName = device_unpair_asset+"_TRACER_SPARE"

            // find returns the first group whose name matches exactly, or null if none does, and
            // that null is passed on unchanged.
            val groupId = helper.group_list.find { it.name == "TRACER_SPARE"}?.id

            return withContext(Dispatchers.IO) {
                api_unpairing_groupDetails_body(groupId)
            }
        }

        suspend fun api_unpairing_putGroupId(): String? {

            return withContext(Dispatchers.IO) {
                api_unpairing_putGroupId_body()
            }
        }

        suspend fun api_unpairing_groupDetails_2(): String? {

            // Same lookup as above, for the exploitation group.
            val groupId = helper.group_list.find { it.name == "ASSET_EXPLOITATION"}?.id

            return withContext(Dispatchers.IO) {
                api_unpairing_groupDetails_2_body(groupId)
            }
        }

        suspend fun api_unpairing_putGroupId_2(): String? {

            return withContext(Dispatchers.IO) {
                api_unpairing_putGroupId_2_body()
            }
        }

        suspend fun api_unpairing_groupDetails_3(): String? {

            val groupId = helper.group_list.find { it.name == "ASSET_ARCHIVES"}?.id

            return withContext(Dispatchers.IO) {
                // A new fetcher is built for each call with the looked-up id, which may be null,
                // and runs on the IO pool.
                UnpairingGroupDetails3Fetch(groupId).fetch()
            }
        }

        suspend fun api_unpairing_putGroupId_3(): String? {

            return withContext(Dispatchers.IO) {
                api_unpairing_putGroupId_3_body()
            }
        }

        suspend fun api_unpairing_tracer(): String {
            return ""
        }

        /**
         * The visible flag is passed through unchanged to the blocking call.
         */
        suspend fun api_get_group_details_is_visible(visible: Boolean): String {
            return withContext(Dispatchers.IO) {
                api_get_group_details_is_visible_body(visible)
            }
        }

        suspend fun api_post_groupID_visible(): String {
            return withContext(Dispatchers.IO) {
                // A fresh block instance is created for each call and invoked on the IO pool.
                ApiPostGroupIdVisibleBlock().invoke()
            }
        }

    }
}
