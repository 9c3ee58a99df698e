/*
 * Screen for checking one tracer by its serial number (SN), typed into a hex-filtered field or
 * reached through the qrScan activity. The SN is kept in the shared scanned_device value: the text
 * watcher writes it, and onResume copies a non-empty value back into the field. Both buttons look
 * that SN up in device_list before any network call. Requests run in lifecycleScope coroutines
 * behind one reused loading dialog, which the checkTracerError and visibleTracerError observers
 * can also close. The toolbar menu and horizontal flings replace this activity with sibling
 * screens, and a banner follows serverOnline.
 */
package com.example.aalberts_app.Page

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.example.aalberts_app.R
import com.example.aalberts_app.Helper.API.Companion.api_get_group_details_is_visible
import com.example.aalberts_app.Helper.API.Companion.api_post_groupID_visible
import com.example.aalberts_app.Helper.API.Companion.api_tracer_check
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.helper.Companion.HexadecimalInputFilter
import com.example.aalberts_app.Helper.helper.Companion.checkTracerError
import com.example.aalberts_app.Helper.helper.Companion.contextGlobal
import com.example.aalberts_app.Helper.helper.Companion.device_list
import com.example.aalberts_app.Helper.helper.Companion.popupVal
import com.example.aalberts_app.Helper.helper.Companion.scan_asset
import com.example.aalberts_app.Helper.helper.Companion.scan_sn
import com.example.aalberts_app.Helper.helper.Companion.scanned_device
import com.example.aalberts_app.Helper.helper.Companion.serverOnline
import com.example.aalberts_app.Helper.helper.Companion.visibleTracerError
import com.example.aalberts_app.Loading.showLoading

import kotlinx.coroutines.launch

class statut_tracer : AppCompatActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    /**
     * Each navigation item starts its target and then finishes this activity, so this screen does
     * not stay beneath the new one; the statut_tracer item recreates this same screen. The two log
     * items return true and stay on this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.main_page -> {
                val intent = Intent(this, main_page::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.statut_tracer -> {
                val intent = Intent(this, statut_tracer::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.statut_asset-> {
                val intent = Intent(this, statut_asset::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.pairing -> {
                val intent = Intent(this, pairer::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.unpairingAsset -> {
                val intent = Intent(this, desappairerAsset::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.unpairingTracer -> {
                val intent = Intent(this, desappairerTracer::class.java)
                startActivity(intent)
                finish()
                true
            }
            R.id.downloadLogs->{
                val logManager = LogManager(contextGlobal)
                logManager.saveLogFileToDownloads()
                return true
            }
            R.id.shareLogs->{
                val logManager = LogManager(contextGlobal)
                logManager.shareLogFile()
                return true
            }

            else-> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Created when the activity object is built, so both buttons share this single instance. Every
     * show is guarded by !isAdded and every dismiss by isAdded, so repeated taps or late responses
     * never show it twice or dismiss it when it is absent.
     */
    val loadingDialog = showLoading()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.status_tracer)
        // A loading dialog restored after a rotation belongs to a request that stopped with the old
        // screen, and nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading_dialog") as? DialogFragment)?.dismiss()
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // The top padding is set to the status bar height rather than added to the old value, so
        // repeated inset passes do not stack. Returning the insets unconsumed lets other views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(
                v.paddingLeft,
                systemBarsInsets.top, // Add status bar height as padding
                v.paddingRight,
                v.paddingBottom
            )
            insets
        }




        val gestureDetector = GestureDetector(this, SwipeGestureListener())

        // Set touch listener on the root layout
        findViewById<View>(R.id.main_page).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Returning true consumes ACTION_DOWN as well, which the root view needs in order to
            // keep receiving the rest of the gesture; without it the detector would never see a
            // complete fling.
            true
        }

        val cameraBtn = findViewById<ImageButton>(R.id.camera_button)
        //bouton ouvrant la caméra pour scanner un code QR
        cameraBtn.setOnClickListener {
            // These shared flags are set just before qrScan opens, and onResume resets both to
            // false, so they are only true while another screen is in front.
            scan_sn= true
            scan_asset= false
            val qrScan = Intent( this, qrScan::class.java)
            startActivity( qrScan)
        }

        val sn = findViewById<EditText>(R.id.Sn_scanned)
        //garantis que le SN est composé uniquement d'hexadécimal
        sn.filters = arrayOf(HexadecimalInputFilter(8))
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only a complete 8-character SN replaces scanned_device. Shorter edits clear it, so
                // the check buttons never act on an SN that is no longer in the field.
                if (sn.text.toString().length == 8)
                {
                    // Stored uppercased, so typing ab12cd34 stores AB12CD34; the device_list
                    // lookups compare identifiers by exact equality.
                    val sn_change = sn.text.toString().uppercase()
                    scanned_device = sn_change
                } else scanned_device = ""
            }
        }

        // The watcher also fires when onResume calls setText, so a restored SN passes through the
        // same 8-character rule again.
        sn.addTextChangedListener(watcher)


        val checkTracer = findViewById<Button>(R.id.checkTracer)
        checkTracer.setOnClickListener {
            LogManager(contextGlobal).addLog("CheckTracer")
            lifecycleScope.launch {
                // A null id, meaning no identifier matched, skips the network call and shows the
                // not-in-list error without the loading dialog.
                val deviceID = device_list.find { it.identifier == scanned_device }?.id
                if (deviceID != null){
                    if (!loadingDialog.isAdded) {
                        popupVal = "Vérification en cours ..."
                        loadingDialog.show(supportFragmentManager, "loading_dialog")
                    }
                    val checkTracerResult =api_tracer_check(deviceID)
                        Log.e("RESULT", checkTracerResult)
                    // The status is the last three characters of the response: an available tracer
                    // ends with "_ok", a paired one with "nok" after the asset text. For example,
                    // "A17nok" gives "nok" and the asset "A17". With any other suffix, neither
                    // branch runs and the loading dialog stays open for the checkTracerError
                    // observer to close.
                    val loadedCode = checkTracerResult.takeLast(3)
                    if (loadedCode == "_ok") {
                        if (loadingDialog.isAdded) {
                            // dismissAllowingStateLoss is used because the coroutine can resume
                            // after the activity has saved its state, when a plain dismiss would
                            // throw.
                            loadingDialog.dismissAllowingStateLoss()
                        }
                        val dialogViewWrite =
                            layoutInflater.inflate(R.layout.popup_perso, null)
                        dialogViewWrite.findViewById<TextView>(R.id.displayed)
                            .setText("Le Tracer est disponible (non apparié)")
                        val dial =
                            AlertDialog.Builder(this@statut_tracer)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ ->
                                }
                                .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                        LogManager(contextGlobal).addLog("CheckTracer result : Tracer disponible")
                    }else if (loadedCode == "nok") {
                        if (loadingDialog.isAdded) {
                            loadingDialog.dismissAllowingStateLoss()
                        }
                        val dialogViewWrite =
                            layoutInflater.inflate(R.layout.popup_perso, null)
                        dialogViewWrite.findViewById<TextView>(R.id.displayed)
                            .setText("Le Tracer est déjà apparié à l'Asset : " + checkTracerResult.substring(0, checkTracerResult.length - 3))
                        val dial =
                            AlertDialog.Builder(this@statut_tracer)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ ->
                                }
                                .create()
                        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                        dial.show()
                        LogManager(contextGlobal).addLog("CheckTracer result : Tracer deja appaire")
                    }
                }else{
                    // The loading dialog was never shown on this path, so there is nothing to
                    // dismiss before the error popup.
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    dialogViewWrite.findViewById<TextView>(R.id.displayed).setText("Le Device : " + scanned_device + " n'est pas dans la liste")
                    val dial = AlertDialog.Builder(this@statut_tracer)
                        .setTitle("Erreur")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        }
        val checkTracerVisible = findViewById<Button>(R.id.checkTracerVisible)
        checkTracerVisible.setOnClickListener {
            // An empty SN (never entered, or cleared by a partial edit) only gets a toast. A
            // non-empty SN that has no device_list entry gets the error popup instead.
            if (scanned_device != ""){
                val deviceID = device_list.find { it.identifier == scanned_device  }?.id
                if (deviceID != null) {
                    val dialogViewWrite =
                        layoutInflater.inflate(R.layout.popup_perso, null)
                    dialogViewWrite.findViewById<TextView>(R.id.displayed).setText("Voulez vous rendre le DigitalTwin :")
                    // The positive button passes true and the negative button passes false to
                    // api_get_group_details_is_visible. Only when that reply starts with "ok" is
                    // api_post_groupID_visible called, and its reply is judged by the same
                    // two-character prefix.
                    val dial = AlertDialog.Builder(this@statut_tracer)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("Visible") { _, _ ->
                            if (!loadingDialog.isAdded) {
                                popupVal = "Modification en cours..."
                                loadingDialog.show(supportFragmentManager, "loading_dialog")
                            }
                            lifecycleScope.launch {
                                val getVisible = api_get_group_details_is_visible(true)
                                val loadedCodeGetVisible = getVisible.substring(0, 2)
                                // On a non-ok first reply this branch only shows the toast, and
                                // the loading dialog is left for the visibleTracerError observer
                                // to close.
                                if (loadedCodeGetVisible != "ok"){
                                    Toast.makeText(contextGlobal,"Please scan a tracer before retry", Toast.LENGTH_SHORT).show()
                                } else {
                                    val setVisible =api_post_groupID_visible()
                                    if (loadingDialog.isAdded) { loadingDialog.dismissAllowingStateLoss()}
                                    if (setVisible.substring(0, 2) == "ok") {
                                        Toast.makeText(contextGlobal,"Modification éffectuée avec succès", Toast.LENGTH_SHORT).show()
                                    } else{
                                        Toast.makeText(contextGlobal,"Echec de la modification", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        .setNegativeButton("Invisible") { _, _ ->
                            if (!loadingDialog.isAdded) {
                                popupVal = "Modification en cours..."
                                loadingDialog.show(supportFragmentManager, "loading_dialog")
                            }
                            lifecycleScope.launch{
                                val getVisible = api_get_group_details_is_visible(false)
                                val loadedCodeGetVisible = getVisible.substring(0, 2)
                                // On a non-ok first reply the Invisible branch shows no message at
                                // all, and the loading dialog is left for the visibleTracerError
                                // observer.
                                if (loadedCodeGetVisible == "ok") {
                                    val setVisible =api_post_groupID_visible()
                                    if (loadingDialog.isAdded) { loadingDialog.dismissAllowingStateLoss()}
                                    if (setVisible.substring(0, 2) == "ok") {
                                        Toast.makeText(contextGlobal,"Modification éffectuée avec succès", Toast.LENGTH_SHORT).show()
                                    } else{
                                        Toast.makeText(contextGlobal,"Echec de la modification", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }else{
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    dialogViewWrite.findViewById<TextView>(R.id.displayed).setText("Le Device : " + scanned_device + " n'est pas dans la liste")
                    val dial = AlertDialog.Builder(this@statut_tracer)
                        .setTitle("Erreur")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
            else{
                Toast.makeText(contextGlobal,"Please scan a tracer before retry", Toast.LENGTH_SHORT).show()
            }
        }
        // LiveData delivers only while this activity is started and replays the latest value on
        // each restart, so a flag still true from an earlier request closes a dialog as soon as
        // the screen returns.
        checkTracerError.observe(this) {
            if (it == true) {
                if (loadingDialog.isAdded) { loadingDialog.dismiss() }
            }
        }
        visibleTracerError.observe(this) {
            if (it == true) {
                if (loadingDialog.isAdded) { loadingDialog.dismiss() }
            }
        }
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        // The observer receives every later change to serverOnline while the screen is started,
        // keeping the banner in step between resumes.
        serverOnline.observe(this) { isOnline ->
            if (!isOnline) {
                serverStatusBanner.visibility = View.VISIBLE
            } else {
                serverStatusBanner.visibility = View.GONE

            }
        }
    }// fin création
    override fun onResume() {
        super.onResume()
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)
        // The banner is set from the current value without waiting for a change. A null value
        // fails the == true test, so an unknown state shows the banner as offline.
        if (serverOnline.value == true) {serverStatusBanner.visibility = View.GONE}
        else{serverStatusBanner.visibility = View.VISIBLE}

        // Coming back from qrScan or any other screen clears both scan flags before the SN is
        // restored below.
        scan_sn= false
        scan_asset= false
        // Only a non-empty SN is written back, so returning with nothing scanned leaves the field
        // as the user left it.
        if (scanned_device!="")
        {
            findViewById<EditText>(R.id.Sn_scanned).setText(scanned_device)

        }
    }



    /**
     * overridePendingTransition is called right after startActivity so the slide animation applies
     * to this switch. Finishing afterward keeps the two screens from piling up as the user swipes.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this@statut_tracer, statut_asset::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    /**
     * This is the mirror of onSwipeLeft: it goes back to main_page with the slide animations
     * reversed.
     */
    private fun onSwipeRight() {
        val intent = Intent(this@statut_tracer, main_page::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // A null start event counts as (0, 0), so the differences are then the end position
            // itself. For example, a fling from (100, 300) to (400, 320) gives diffX 300 and diffY
            // 20, which counts as a right swipe to main_page.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only a mostly horizontal fling navigates, with no minimum distance or speed. A
            // mostly vertical one does nothing, yet still returns true below.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0) {
                    // Swipe right
                    onSwipeRight()
                } else {
                    // Swipe left
                    onSwipeLeft()
                }
            }
            return true
        }
    }
}
