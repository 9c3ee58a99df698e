/*
 * Sets the progress dialog to 25; API.showProgressBar must be set, or !! throws.
 */
package com.example.aalberts_app.Helper

internal fun progressTo25() {
    API.showProgressBar!!.updateProgress(25)
}
