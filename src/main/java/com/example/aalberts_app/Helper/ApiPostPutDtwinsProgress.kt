/*
 * Moves the shared API progress bar to 75 percent.
 */
package com.example.aalberts_app.Helper

fun updateDtwinsProgress() {
    API.showProgressBar!!.updateProgress(75)
}
