/*
 * Shows a short French error toast through the shared global context.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun showUnpairingErrorToast(){
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
