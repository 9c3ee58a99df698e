package com.example.aalberts_app.Helper

import android.widget.Toast

/**
 * Call on the main thread, because Toast needs a Looper there.
 */
fun showDtwinsErrorToast() {
    // Create the text message for the toast
    val text: CharSequence = "Une erreur est survenue, veuillez réessayer"
    val duration: Int = Toast.LENGTH_SHORT

    val toast = Toast.makeText(helper.contextGlobal, text, duration)
    toast.show()
}
