package com.example.aalberts_app.Helper

import android.widget.Toast

/**
 * Touches the UI, so call it on the main thread.
 */
fun unpairingErrorToast() {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
