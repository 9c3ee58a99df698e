/*
 * Shows a short toast, on the shared global context, asking the user to retry.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun unpairingErrorToast() {
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
