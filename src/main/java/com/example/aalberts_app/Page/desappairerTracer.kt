/*
 * Runs the tracer unpairing screen, where the user types or scans an 8-character serial that is
 * kept in the shared helper companion field scanned_device. The unpairing button shows a progress
 * dialog and pings the server through MQTT. If the server is offline it first asks whether to
 * continue, then callAPI finds the device, reads its asset from the tracer check and calls the
 * asset check and the unpairing API. LiveData flags in helper close the dialog. The menu and a
 * right swipe replace this screen with others.
 */
package com.example.aalberts_app.Page

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.MQTT
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Helper.helper.Companion.HexadecimalInputFilter
import com.example.aalberts_app.Helper.helper.Companion.contextGlobal
import com.example.aalberts_app.Helper.helper.Companion.device_list
import com.example.aalberts_app.Helper.helper.Companion.scan_asset
import com.example.aalberts_app.Helper.helper.Companion.scan_sn
import com.example.aalberts_app.Helper.helper.Companion.scanned_asset
import com.example.aalberts_app.Helper.helper.Companion.scanned_device
import com.example.aalberts_app.Loading.ShowProgress
import com.example.aalberts_app.R
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

class desappairerTracer : AppCompatActivity() {
    /**
     * The current loading dialog. ShowProgressBar() swaps in a new instance each time it shows
     * one, and the same instance is handed to api_unpairing_dtwinList, so dismissProgressBar and
     * that call act on the same dialog.
     */
    private var ShowProgressBar = ShowProgress()
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    // Gere les clicks du menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each navigation entry starts its screen and finishes this one, so screens do not pile up
        // on the back stack. unpairingTracer reopens this screen as a fresh instance, and the two
        // log entries leave the user here.
        val id = item.itemId
        when(id){
            R.id.main_page -> {
                val intent = Intent(this, main_page::class.java)
                startActivity(intent)
                finish()
            }
            R.id.statut_tracer -> {
                val intent = Intent(this, statut_tracer::class.java)
                startActivity(intent)
                finish()
            }
            R.id.statut_asset -> {
                val intent = Intent(this, statut_asset::class.java)
                startActivity(intent)
                finish()
            }
            R.id.pairing -> {
                val intent = Intent(this, pairer::class.java)
                startActivity(intent)
                finish()
            }
            R.id.unpairingAsset -> {
                val intent = Intent(this, desappairerAsset::class.java)
                startActivity(intent)
                finish()
            }
            R.id.unpairingTracer -> {
                val intent = Intent(this, desappairerTracer::class.java)
                startActivity(intent)
                finish()
            }
            R.id.downloadLogs -> {
                val log_file = LogManager(contextGlobal)
                log_file.saveLogFileToDownloads()
            }
            R.id.shareLogs -> {
                val log_file = LogManager(contextGlobal)
                log_file.shareLogFile()
            }
            else -> {
                // Ids not handled here go to the default handling, and only that result is
                // returned; every handled id returns true.
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unpairing_tracer)
        // A progress dialog restored after a rotation belongs to an unpairing that stopped with the
        // old screen, and nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading") as? DialogFragment)?.dismiss()
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        // Pads the toolbar top by the status bar height so it sits below the status bar, and
        // returns the insets unconsumed for the rest of the view tree.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, insets ->
            val systemBarsHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, systemBarsHeight, v.paddingRight, v.paddingBottom)
            insets
        }

        var gestureDetector = GestureDetector(this, SwipeGestureListener())
        // Returning true consumes every touch on this view, so flings reach SwipeGestureListener
        // and onFling can decide on navigation.
        findViewById<View>(R.id.main_page).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        // Bouton caméra pour scan le tracer
        val cameraBtn = findViewById<ImageButton>(R.id.camera_button)
        cameraBtn.setOnClickListener {
            // These flags are shared through the helper companion and tell qrScan which field it
            // is scanning for. onResume clears both and then copies scanned_device back into the
            // field.
            scan_sn = true
            scan_asset = false
            val intent = Intent(this, qrScan::class.java)
            startActivity(intent)
        }

        val sn = findViewById<EditText>(R.id.Sn_scanned)
        // The filter is created with 8, the same length that afterTextChanged requires before it
        // stores a serial.
        sn.filters = arrayOf(HexadecimalInputFilter(8))
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // scanned_device only takes exactly 8 characters. Partial edits clear it, so an
                // earlier serial is never unpaired.
                if (sn.text.toString().length == 8) {
                    // Locale.ROOT keeps the uppercasing independent of the device language.
                    // callAPI compares with ==, so only device_list identifiers in this exact case
                    // match.
                    val identifier = sn.text.toString().uppercase(Locale.ROOT)
                    scanned_device = identifier
                } else scanned_device = ""
            }

        }
        sn.addTextChangedListener(watcher)

        val unpairingButton = findViewById<Button>(R.id.unpairingTracer)
        unpairingButton.setOnClickListener {
            // The coroutine belongs to lifecycleScope, so the ping and API calls are cancelled if
            // the activity is destroyed.
            lifecycleScope.launch {
                helper.progressText = "Désappairage et archivage en cours ..."
                ShowProgressBar()
                val mqtt = MQTT()
                // Online goes straight to callAPI with the progress dialog still shown. Offline
                // opens a confirmation: "Oui" starts callAPI in a new coroutine and keeps the
                // dialog, while "Non" closes it.
                var serverOnline = mqtt.ping()
                if (serverOnline) {
                    callAPI()
                } else {
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    val displayed = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                    displayed.text = "Le serveur semble hors ligne, voulez vous continuer ?"
                    val dial = AlertDialog.Builder(this@desappairerTracer).
                        setTitle("Information").setView(dialogViewWrite).setPositiveButton("Oui") { _, _ ->
                            lifecycleScope.launch {
                                callAPI()
                            }
                        }.setNegativeButton("Non") { _, _ ->
                            dismissProgressBar()
                        }.create()
                    // After create() the dialog has a window, so its background can be set before
                    // show().
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        }

        // The three helper flags share one rule: when any of them becomes true the progress dialog
        // closes. False or null values are ignored, and the observers only deliver while this
        // activity is active.
        val success = helper.checkTracerError
        success.observe(this) {
            if (it == true) {
                dismissProgressBar()
            }
        }

        val assetSuccess = helper.checkAssetError
        assetSuccess.observe(this) {
            if (it == true) {
                dismissProgressBar()
            }
        }

        val error = helper.unpairingError
        error.observe(this) {
            if (it == true) {
                dismissProgressBar()
            }
        }

        // Set status messgage
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        val status = helper.serverOnline
        // A false value shows the offline banner and true hides it. onResume sets the same state
        // at once from the current value.
        status.observe(this)
        { serverOnline ->
            if (!serverOnline){
                serverStatusBanner.visibility = View.VISIBLE
            }
            else{
                serverStatusBanner.visibility = View.GONE
            }
        }
    }

    /**
     * Example: the tracer check returns "A1B2nok", so scanned_asset becomes "A1B2". A reply not
     * ending in "nok" leaves it "", and that empty id is still passed to the asset check.
     */
    suspend fun callAPI(){
        // If no listed device matches the entered identifier, a dialog says so and nothing else runs.
        val selectedDevice = device_list.find { it.identifier == scanned_device }
            ?: return showInfo("Le Device : " + scanned_device + " n'est pas dans la liste")
        val id = selectedDevice.id
        val check_tracer = API.api_tracer_check(id)
        if (check_tracer.takeLast(3) == "nok") {
            val info_tmp = check_tracer.substring(0, check_tracer.length - 3)
            scanned_asset = info_tmp
        } else {
            scanned_asset = ""
        }
        // The success text is stored before the asset check and before the unpairing, and it holds
        // whatever scanned_asset is at this point, even "".
        helper.apiSuccess = "Désappairage et archivage effectués.\nAsset : ${scanned_asset}"

        val log_file = LogManager(contextGlobal)
        // The log entry is written on every call that gets past the device lookup, whatever the
        // asset check returns.
        log_file.addLog("UnpairingAsset")

        val message = API.api_asset_check(scanned_asset)
        // Only replies starting exactly with "L'Asset" are parsed. "n'existe" is tested before
        // "existe et est". A reply matching neither opens no dialog and leaves the progress dialog
        // as it is.
        if (message.take(7) == "L'Asset") {
            if (message.contains("n'existe")) {
                showInfo("L'Asset n'existe pas.")
            }
            else if (message.contains("existe et est")) {
                if (message.contains("ASSET_ARCHIVES")) {
                    showInfo("L'Asset est déjà archivé.")
                } else {
                    // This does nothing if the dialog is still shown. If an observer closed it
                    // meanwhile, it opens a new one, and that instance is what the unpairing call
                    // receives.
                    ShowProgressBar()
                    API.api_unpairing_dtwinList(scanned_asset, ShowProgressBar)
                }
            }
        } else {
            showInfo("Une erreur est survenue avec cet Asset")
        }
    }

    private fun showInfo(msg: String) {
        // The check is over, so the progress dialog from the click is closed
        dismissProgressBar()
        val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
        val displayed = dialogViewWrite.findViewById<TextView>(R.id.displayed)
        displayed.text = msg
        // A modal notice whose OK button only closes it. The progress dialog is already gone, so
        // the user can act again.
        val dial: AlertDialog = AlertDialog.Builder(this).
        setTitle("Information").setView(dialogViewWrite).setPositiveButton("OK") { _, _ ->
            // nothing
        }.create()
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }

    fun ShowProgressBar() {
        // isAdded prevents a second dialog while one is shown. A new ShowProgress is built each
        // time instead of reusing a dismissed fragment. The "loading" tag is what onCreate looks
        // up after a rotation.
        if (!ShowProgressBar.isAdded) {
            ShowProgressBar = ShowProgress()
            ShowProgressBar.show(supportFragmentManager, "loading");
        }
    }

    fun dismissProgressBar() {
        // A request may end after the screen has saved its state, so the dismissal allows state loss.
        if (ShowProgressBar.isAdded) {
            ShowProgressBar.dismissAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set status messgage
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        // A null value is not true, so the banner is shown until the server is known to be online.
        val serverOnline = helper.serverOnline.value
        if (serverOnline == true) {
            serverStatusBanner.visibility = View.GONE
        }
        else {
            serverStatusBanner.visibility = View.VISIBLE
        }
        scan_sn = false
        scan_asset = false
        // Returning from qrScan refills the field from scanned_device. setText runs the filter and
        // watcher again, which keep scanned_device only if the text is 8 characters and clear it
        // otherwise.
        if (scanned_device != "") {
            val tracer = findViewById<EditText>(R.id.Sn_scanned)
            tracer.setText(scanned_device)
        }
    }

    /**
     * A left swipe does nothing on this screen.
     */
    private fun onSwipeLeft() { }

    private fun onSwipeRight() {
        // A right swipe goes to the asset unpairing screen with a slide from the left, and
        // finishing removes this screen from the back stack.
        val intent = Intent(this, desappairerAsset::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    private inner class SwipeGestureListener : SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // A null start event counts as origin 0. Example: start (100,200) and end (400,250)
            // give dx 300 and dy 50, so the swipe is horizontal and goes right. Mostly vertical
            // flings do nothing, and true is returned in every case.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (abs(diffX) > abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }
}
