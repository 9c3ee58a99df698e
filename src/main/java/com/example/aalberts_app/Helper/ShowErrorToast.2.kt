package com.example.aalberts_app.Helper

import android.widget.Toast

suspend fun showErrorToast(){
    // Toast needs a Looper thread; putGroupId calls this on Dispatchers.Main.
    Toast.makeText(
        helper.contextGlobal,
        "Une erreur est survenue, veuillez réessayer",
        Toast.LENGTH_SHORT
    ).show()
}
