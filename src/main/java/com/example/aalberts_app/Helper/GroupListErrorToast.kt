/*
 * Shows a short error toast on the shared helper.contextGlobal.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun toastErrorGroupList() {
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
