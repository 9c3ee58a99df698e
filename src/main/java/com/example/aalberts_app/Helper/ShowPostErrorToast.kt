/*
 * Shows the same short French retry toast as showListErrorToast, using helper.contextGlobal.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

internal fun showPostErrorToast() {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
