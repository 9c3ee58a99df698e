package com.example.aalberts_app.Helper

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toast must be shown on the main thread, hence the context switch.
 */
internal suspend fun apiGetDeviceListError(){
    // Show error using Toast on the main thread
    withContext(Dispatchers.Main) {
        Toast.makeText(helper.contextGlobal,
            "Une erreur est survenue, veuillez réessayer",
            Toast.LENGTH_SHORT).show()
    }
}
