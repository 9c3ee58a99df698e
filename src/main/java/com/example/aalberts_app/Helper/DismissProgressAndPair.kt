package com.example.aalberts_app.Helper

suspend fun dismissProgressAndPair(){
    val bar = API.showProgressBar
    // Throws NullPointerException if no progress bar has been set.
    bar!!.updateProgress(100)
    val mqtt = MQTT()
    mqtt.pairing(helper.scanned_device, helper.scanned_asset)
}
