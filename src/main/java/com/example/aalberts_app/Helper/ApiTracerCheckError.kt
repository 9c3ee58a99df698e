/*
 * Shows a short French toast asking the user to try again.
 */
package com.example.aalberts_app.Helper

import android.widget.Toast

fun apiTracerCheckError () {
    Toast.makeText(helper.contextGlobal, "Une erreur est survenue, veuillez réessayer", Toast.LENGTH_SHORT).show()
}
