/*
 * Shows the short French retry-error toast using the shared helper.contextGlobal context.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

class UnpairingPutGroupIdToast() {

    fun showError() {
        Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
    }
}
