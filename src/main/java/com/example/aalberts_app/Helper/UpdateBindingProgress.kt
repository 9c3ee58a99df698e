/*
 * Advances the progress bar held on API; the !! throws if API.showProgressBar is null.
 */
package com.example.aalberts_app.Helper

internal class UpdateBindingProgress {

    // 50% de chargement
    suspend fun invoke() {
        API.showProgressBar!!.updateProgress(50)
    }

}
