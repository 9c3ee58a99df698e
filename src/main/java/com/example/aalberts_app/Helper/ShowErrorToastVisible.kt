/*
 * Shows a short French error toast using the global context.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

suspend fun showErrorToastVisible(){
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
