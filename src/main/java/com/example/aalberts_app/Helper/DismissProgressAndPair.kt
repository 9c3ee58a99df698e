/*
 * Completes the progress bar, then starts MQTT pairing of the scanned device and asset.
 */
package com.example.aalberts_app.Helper

suspend fun dismissProgressAndPair(){
    API.showProgressBar!!.updateProgress(100)
    val mqtt = MQTT()
    mqtt.pairing(helper.scanned_device, helper.scanned_asset)
}
