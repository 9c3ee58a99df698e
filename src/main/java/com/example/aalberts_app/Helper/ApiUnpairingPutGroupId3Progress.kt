package com.example.aalberts_app.Helper

/**
 * Always sets progress to full; throws if API.showProgressBar is null.
 */
suspend fun apiUnpairingPutGroupId3Progress() {
    // Update the progress bar
    API.showProgressBar!!.updateProgress(100)
}
