/*
 * Shows a short French retry toast; api_dtwin_list_body calls it on Dispatchers.Main after three
 * failures.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

internal fun showListErrorToast() {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
