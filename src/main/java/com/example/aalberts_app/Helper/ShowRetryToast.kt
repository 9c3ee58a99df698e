/*
 * Shows a short French toast, on the global context, asking the user to retry.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun showRetryToast() {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
