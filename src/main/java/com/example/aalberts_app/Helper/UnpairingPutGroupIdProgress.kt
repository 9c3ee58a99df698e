/*
 * Moves the shared unpairing progress bar to 60; API.showProgressBar must already be set.
 */
package com.example.aalberts_app.Helper

class UnpairingPutGroupIdProgress() {

    fun updateProgress() {
        API.showProgressBar!!.updateProgress(60)
    }
}
