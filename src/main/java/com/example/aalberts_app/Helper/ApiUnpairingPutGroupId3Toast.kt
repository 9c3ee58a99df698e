/*
 * Shows the generic French retry error as a short toast.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

suspend fun apiUnpairingPutGroupId3Toast() {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
