/*
 * Sets the shared progress dialog to 20, and throws if showProgressBar is null.
 */
package com.example.aalberts_app.Helper

fun updateProgressTo20() {
    API.showProgressBar!!.updateProgress(20)
}
