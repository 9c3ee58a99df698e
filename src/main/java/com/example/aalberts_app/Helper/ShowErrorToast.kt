/*
 * Shows a short toast with a fixed French error message, using the application-wide context stored
 * in helper.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun showErrorToast() {
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
