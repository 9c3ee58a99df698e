/*
 * Screen where the user types or scans an asset identifier and checks it against the server, with
 * the answer shown in a popup. Shared state lives in `helper`. The text field keeps
 * `helper.scanned_asset` up to date, and the check button sends that value to
 * `API.api_asset_check`. Camera-button scan flags are set before the scanner starts and cleared
 * again in `onResume`, which also puts any stored value back into the field. The menu and
 * horizontal swipes open other screens and finish this one, while two observers hide the loading
 * dialog on a check error and toggle the offline banner.
 */
package com.example.aalberts_app.Page

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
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
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Loading.showLoading
import com.example.aalberts_app.R
import kotlinx.coroutines.launch

class statut_asset : AppCompatActivity() {
    /**
     * One loading dialog instance is reused for every check, so each show and dismiss first tests
     * `isAdded` to avoid adding it twice or removing it when it is not shown.
     */
    val loadingDialog = showLoading()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    /**
     * Navigation items start the target screen and finish this one, so the back stack does not
     * grow; choosing this screen's own item restarts it. The two log items stay on this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_page -> {
                val intent = Intent(this, main_page::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.statut_tracer -> {
                val intent = Intent(this, statut_tracer::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.statut_asset -> {
                val intent = Intent(this, statut_asset::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.pairing -> {
                val intent = Intent(this, pairer::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.unpairingAsset -> {
                val intent = Intent(this, desappairerAsset::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.unpairingTracer -> {
                val intent = Intent(this, desappairerTracer::class.java)
                startActivity(intent)
                finish()
                return true
            }
            R.id.downloadLogs -> {
                val logManager = LogManager(helper.contextGlobal)
                logManager.saveLogFileToDownloads()
                return true
            }
            R.id.shareLogs -> {
                val logManager = LogManager(helper.contextGlobal)
                logManager.shareLogFile()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.status_asset)
        // A loading dialog restored after a rotation belongs to a check that stopped with the old
        // screen, and nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading_dialog") as? DialogFragment)?.dismiss()
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        // Pads the toolbar by the status bar height so it is not drawn under it; the insets are
        // returned unchanged for other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, insets ->
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.updatePadding(top = systemBarInsets.top)
            insets
        }
        val gestureDetector = GestureDetector(this, SwipeGestureListener())

        val rootView: View = findViewById(R.id.main_page)

        // Attacher le listener au rootView (utilise onTouchEvent pour gérer les gestes)
        rootView.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true // Consomme l'événement pour éviter les comportements non désirés (clic, etc.)
        }

        val cameraBtn = findViewById<ImageButton>(R.id.camera_button)
        cameraBtn.setOnClickListener {
            // The flags are set before the scanner starts, telling it that an asset, not a serial
            // number, is being scanned; `onResume` clears both when this screen returns.
            helper.scan_sn = false
            helper.scan_asset = true
            val qrScan1 = Intent(this,qrScan::class.java)
            startActivity(qrScan1)
        }
        val asset = findViewById<EditText>(R.id.Asset_scanned)
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Runs after every edit and stores the uppercased text, so "ab12" is kept as
                // "AB12" while the field still shows "ab12".
                helper.scanned_asset = asset.text.toString().uppercase()
            }
        }
        asset.addTextChangedListener(watcher)

        val checkAsset = findViewById<Button>(R.id.checkAsset)
        checkAsset.setOnClickListener {
            lifecycleScope.launch {
                val logManager = LogManager(helper.contextGlobal)
                logManager.addLog("CheckAsset")

                // The check uses the shared value kept by the watcher, not the field's text
                // directly, so the uppercase form is what is sent.
                val asset = helper.scanned_asset
                if (!loadingDialog.isAdded){
                    helper.popupVal = "Vérification en cours ..."
                    loadingDialog.show(getSupportFragmentManager(),"loading_dialog")
                }
                // Suspends this coroutine until the answer arrives; the returned string is shown
                // as the popup text below.
                var result = API.api_asset_check(asset)
                // The checkAssetError observer may already have dismissed the dialog, and
                // dismissing one that is not added would fail. The answer may come after the
                // screen has saved its state, so the dismissal allows state loss.
                if (loadingDialog.isAdded) {
                    loadingDialog.dismissAllowingStateLoss()
                }
                val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)

                val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                displayedText.setText(result)
                val dial = AlertDialog.Builder(this@statut_asset)
                    .setTitle("Information")
                    .setView(dialogViewWrite) // Utilise la vue personnalisée
                    .setPositiveButton("OK") { dialog, _ ->
                    }
                    .create()
                var window = dial.getWindow()!!
                window.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
            }
        }

        // When the shared error flag turns true, the loading dialog is closed here, possibly
        // before `api_asset_check` returns.
        helper.checkAssetError.observe(this){ bool ->
            if (bool == true){
                if (loadingDialog.isAdded) {
                    loadingDialog.dismiss()
                }
            }
        }

        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        // Shows the offline banner whenever the shared server state reports offline and hides it
        // otherwise.
        helper.serverOnline.observe(this) { isOnlineStr ->
            if (!isOnlineStr) {
                serverStatusBanner.visibility = View.VISIBLE
            } else {
                serverStatusBanner.visibility = View.GONE
            }
        }

    }

    override fun onResume() {
        super.onResume()
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        // A null server state counts as offline here, so the banner stays visible until a true
        // value arrives.
        if (helper.serverOnline.value == true) {
            serverStatusBanner.visibility = View.GONE
        } else {
            serverStatusBanner.visibility = View.VISIBLE
        }
        helper.scan_sn = false
        helper.scan_asset = false
        // Setting the text runs the watcher again, which stores the value back in uppercase.
        if (helper.scanned_asset != ""){
            val sn = findViewById<EditText>(R.id.Asset_scanned)
            sn.setText(helper.scanned_asset)
        }
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // If the first event is missing, its position is taken as 0, so the difference is
            // measured from the view's origin.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only a mostly horizontal fling navigates: diffX = -150 with diffY = 40 gives a left
            // swipe and opens the pairing screen. Vertical flings do nothing but are still
            // reported as handled.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Swipe horizontal
                if (diffX > 0) {
                    // Swipe vers la droite (balayage depuis la gauche)
                    onSwipeRight()
                } else {
                    // Swipe vers la gauche (balayage depuis la droite)
                    onSwipeLeft()
                }
                return true
            }
            return true
        }
    }

    /**
     * The new screen slides in from the right, matching the finger's direction, and this one is
     * finished.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, pairer::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    /**
     * Mirror of the left swipe: it opens the tracer status screen sliding in from the left.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, statut_tracer::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
}
