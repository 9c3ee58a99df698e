/*
 * Shows a short toast on the global context saying an error occurred.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

suspend fun showTokenErrorToast() {
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
