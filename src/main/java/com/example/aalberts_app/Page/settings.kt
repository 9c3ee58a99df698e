/*
 * Settings page with no state of its own. The back arrow closes it, and the switch reads and
 * writes helper.extendedLog directly. The clear button deletes the log file through LogManager,
 * but only after the user confirms in a popup_perso dialog. A text shows the app version.
 */
package com.example.aalberts_app.Page

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.R

class settings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings)

        // La flèche de retour ferme la page
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.settings)
        toolbar.setNavigationOnClickListener { finish() }

        // Logs étendus : les réponses de l'API sont aussi écrites dans le fichier de logs
        val extendLogs = findViewById<SwitchCompat>(R.id.extendLogs)
        // The stored value is set before the listener is attached, so restoring it does not write
        // helper.extendedLog back.
        extendLogs.isChecked = helper.extendedLog
        extendLogs.setOnCheckedChangeListener { _, isChecked ->
            helper.extendedLog = isChecked
        }

        // Effacer les logs après confirmation
        findViewById<Button>(R.id.clearLogs).setOnClickListener {
            val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
            dialogViewWrite.findViewById<TextView>(R.id.displayed).setText(R.string.clear_logs_text)
            // Only the positive button calls clearLogs(). The negative handler is empty, so it
            // just closes the dialog and leaves the log file as it was.
            val dial = AlertDialog.Builder(this)
                .setTitle(R.string.clear_logs)
                .setView(dialogViewWrite)
                .setPositiveButton("Oui") { _, _ ->
                    LogManager(this).clearLogs()
                }
                .setNegativeButton("Non") { _, _ ->
                }
                .create()
            // The dialog's window exists once create() has run, so the background is set between
            // create() and show().
            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }

        findViewById<TextView>(R.id.infos).setText(R.string.app_version)
    }
}
