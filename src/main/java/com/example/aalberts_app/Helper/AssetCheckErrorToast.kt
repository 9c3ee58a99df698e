package com.example.aalberts_app.Helper

import android.widget.Toast

// Error toast shown when the asset check request fails
internal object AssetCheckErrorToast {
    /**
     * Toast needs a Looper thread, so call this from the main thread.
     */
    fun show() {
        Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
    }
}
