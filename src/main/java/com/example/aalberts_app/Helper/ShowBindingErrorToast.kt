/*
 * Shows a short toast through the global context asking the user to try again after an error.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

internal class ShowBindingErrorToast{
    suspend fun invoke() {

        Toast.makeText(
            helper.contextGlobal,
            "Une erreur est survenue, veuillez réessayer",
            Toast.LENGTH_SHORT
        ).show()
    }
}
