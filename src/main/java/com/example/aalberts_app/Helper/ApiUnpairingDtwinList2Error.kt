/*
 * Shows a short French error toast using the global helper context.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun apiUnpairingDtwinList2Error(){
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
