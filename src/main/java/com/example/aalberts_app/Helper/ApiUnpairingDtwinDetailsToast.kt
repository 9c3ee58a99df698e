package com.example.aalberts_app.Helper

import android.widget.Toast

/**
 * Shown with the app-wide context; call it on the main thread.
 */
internal fun showUnpairingErrorToast() {
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
