/*
 * Pairs an asset reference with a tracer serial, either typed in or brought back from the qrScan
 * screen through fields of the shared helper object. The pairing button shows a progress dialog,
 * pings the server over MQTT and then runs callAPI. If the ping fails, callAPI runs only when the
 * user chooses to continue. callAPI checks the tracer, then the asset, and either hands creation
 * to API.api_dtwins_Post or stops with a dialog. Error LiveData in helper also close the progress
 * dialog. The toolbar menu and horizontal swipes move to other screens and finish this one.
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.example.aalberts_app.R
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.MQTT
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Loading.ShowProgress

import kotlinx.coroutines.launch

class pairer : AppCompatActivity() {

    /**
     * Progress dialog used by callAPI, which passes it on and updates it. ShowProgressBar() swaps
     * in a fresh instance whenever a dialog is shown, so dismissProgressBar and updateProgress act
     * on the most recently shown one.
     */
    var ShowProgressBar= ShowProgress()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    /**
     * Each navigation entry starts its screen and then finishes this one, so this screen is not
     * left beneath the next. Choosing pairing restarts this screen; the entered values survive
     * because they live in helper. The two log entries stay on this screen and still return true
     * to mark the item as handled.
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
            R.id.statut_asset -> {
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
            R.id.downloadLogs -> {
                val logManager= LogManager(helper.contextGlobal)
                logManager.saveLogFileToDownloads()
                true
            }
            R.id.shareLogs -> {
                val logManager= LogManager(helper.contextGlobal)
                logManager.shareLogFile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pairing)
        // A progress dialog restored after a rotation belongs to a pairing that stopped with the
        // old screen, and nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading") as? DialogFragment)?.dismiss()
        val toolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(toolbar)
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        // Pads the toolbar top by the status bar height so its content is not drawn under the
        // status bar. Returning the insets unconsumed lets other views receive them too.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)
            insets
        }

        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch, including the initial down event. The detector
        // therefore sees the whole gesture, and onFling can fire; without the down event no fling
        // would be reported.
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        val cameraBtn1: ImageButton = findViewById(R.id.camera_button_asset)
        // The two flags are set as an exclusive pair, so the scanner knows which field the code
        // belongs to. onResume clears both flags when this screen comes back.
        cameraBtn1.setOnClickListener {
            helper.scan_sn=false
            helper.scan_asset=true
            val intent = Intent(this, qrScan::class.java)
            startActivity(intent)
        }

        val cameraBtn2: ImageButton = findViewById(R.id.camera_button_tracer)
        cameraBtn2.setOnClickListener {
            helper.scan_sn=true
            helper.scan_asset=false
            val intent = Intent(this, qrScan::class.java)
            startActivity(intent)
        }

        val asset: EditText=findViewById(R.id.Asset_scanned)
        asset.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every edit is stored in uppercase, including an empty field. callAPI reads an
                // empty value as no asset entered.
                val value=asset.text.toString().uppercase()
                helper.scanned_asset=value
            }
        })
        val sn : EditText =findViewById(R.id.Sn_scanned)
        // SN length is assumed to be 8 characters
        sn.filters= arrayOf(helper.Companion.HexadecimalInputFilter(8))
        sn.addTextChangedListener(object : android.text.TextWatcher {
            //Nothing happen in beforeTextChanged
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)= Unit

            //Nothing happen in onTextChanged
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)= Unit

            override fun afterTextChanged(s: android.text.Editable?) {
                // Only a full 8-character serial is stored. A shorter or partly deleted entry
                // clears helper.scanned_device, so an earlier serial is never paired.
                if (sn.text.toString().length == 8) {
                    val value=sn.text.toString().uppercase()
                    helper.scanned_device=value
                } else helper.scanned_device=""
            }
        })

        val pairing:Button =findViewById(R.id.pairing)
        // The work runs in lifecycleScope because the ping and the API checks are suspend calls.
        // It is cancelled if the activity is destroyed.
        pairing.setOnClickListener {
            lifecycleScope.launch {
                helper.progressText="Creation et appairage en cours ..."
                // Both texts are set before the dialog is shown. The success text captures the
                // asset and device values present at the moment of the click, so later edits do
                // not change it.
                helper.apiSuccess="Creation et appairage effectués.\n" +"Asset : "+helper.scanned_asset+"\nTracer : "+helper.scanned_device
                ShowProgressBar()
                val mqtt= MQTT()
                // A failed ping does not block pairing; it asks the user first. The progress
                // dialog stays open while the question is shown. "Non" closes it, and "Oui" starts
                // a new coroutine because the button callback cannot call the suspend callAPI
                // directly.
                if(mqtt.ping())
                    callAPI()
                else
                {
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                    displayedText.text= "Le serveur semble hors ligne, voulez vous continuer ?"
                    val dial = AlertDialog.Builder(this@pairer)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("Oui") { _, _ ->
                            lifecycleScope.launch {
                                callAPI() }
                        }
                        .setNegativeButton("Non") { _, _ ->
                            dismissProgressBar()
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        }


        //Ferme le chargement en cas d'erreur
        helper.checkTracerError.observe(this, {
            // These observers close the progress dialog, whenever one of the error LiveData
            // becomes true.
            isErrorVisible->
            if (isErrorVisible==true) {
                // Dismiss the progress dialog if it's visible
                dismissProgressBar()
            }
        })
        // These observers are tied to this activity's lifecycle. Only a value of exactly true
        // closes the dialog, so false or null leaves it open. When the dialog is not attached,
        // dismissProgressBar does nothing.
        helper.checkAssetError.observe(this, {
            isErrorVisible->
            if (isErrorVisible==true)
            {
                // Dismiss the progress dialog if it's visible
                dismissProgressBar()
            }
        })
        helper.pairingError.observe(this,{
            isErrorVisible->
            if (isErrorVisible==true)
            {
                // Dismiss the progress dialog if it's visible
                dismissProgressBar()
            }
        })

        val serverStatusBanner: TextView = findViewById(R.id.server_status_banner)

        // Observe the serverOnline LiveData
        helper.serverOnline.observe(this, Observer { isOnline ->
            if (!isOnline) {
                serverStatusBanner.visibility = View.VISIBLE
            } else {
                serverStatusBanner.visibility = View.GONE
            }
        })
    }
    /**
     * Runs the checks in a fixed order: tracer availability, then asset state, then creation.
     * Progress is set to 10 after the tracer passes and to 15 before API.api_dtwins_Post is
     * called. Every branch that stops the pairing sets progress back to 0 and closes the dialog
     * before showing its message.
     */
    private suspend fun callAPI()
    {
        LogManager(helper.contextGlobal).addLog("Pairing")
        // The typed or scanned identifier is resolved to an id through helper.device_list. If it
        // is not in the list, or the asset is empty, no check runs and a dialog says why.
        val IDdevice = helper.device_list.find { it.identifier == helper.scanned_device }?.id
        val IDasset =helper.scanned_asset
        Log.d("VAR","$IDdevice $IDasset")
        if(IDdevice!=null&& IDasset!="")
        {
            val Checktracer = API.api_tracer_check(IDdevice)
            // The last three characters of the reply carry the verdict, and whatever precedes them
            // is the asset the tracer is already paired with. For example, the reply "ASSET42nok"
            // ends in "nok", and substring(0, 10 - 3) shows "ASSET42" in the dialog.
            if (Checktracer.takeLast(3) == "nok") {
                ShowProgressBar.updateProgress(0)
                dismissProgressBar()
                val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                displayedText.text= "Le Tracer est déjà appairé à l'Asset : "+Checktracer.substring(0, Checktracer.length - 3)
                val dial = AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setView(dialogViewWrite)
                    .setPositiveButton("OK") { _, _ ->
                    }
                    .create()
                dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                dial.show()
                LogManager(helper.contextGlobal).addLog("CheckTracer result : Tracer deja appaire")
            } else if (Checktracer.takeLast(3) == "_ok") {
                // Any other reply is a failed check: checkTracerError closes the progress dialog
                LogManager(helper.contextGlobal).addLog("CheckTracer result : Tracer disponible")
                ShowProgressBar.updateProgress(10)
                val Checkasset = API.api_asset_check(IDasset)
                // An asset reply is recognised only if it begins with "L'Asset"; anything else
                // shows the generic asset error. "n'existe" is tested first and leads to creation.
                // A reply containing "existe et est" is then split on whether it also mentions
                // ASSET_ARCHIVES.
                if (Checkasset.take(7) == "L'Asset") {
                    if (Checkasset.contains("n'existe")) {
                        ShowProgressBar.updateProgress(15)
                        // The progress dialog is passed on, and this method does not close it on
                        // this path. Closing it is left to that call or to the error LiveData
                        // observed in onCreate.
                        API.api_dtwins_Post(ShowProgressBar)
                    } else if (Checkasset.contains("existe et est")) {
                        // An archived asset needs confirmation, and the progress dialog stays open
                        // while the question is shown. "Oui" continues at progress 15. The post
                        // runs in a new coroutine because the click callback is not a suspend
                        // context.
                        if (Checkasset.contains("ASSET_ARCHIVES")) {
                            val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                            val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                            displayedText.text = "L'Asset est archivé, voulez vous tout de même l'utilisé ?"
                            val dial = AlertDialog.Builder(this)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("Oui") { _, _ ->
                                    ShowProgressBar.updateProgress(15)
                                    lifecycleScope.launch {
                                        API.api_dtwins_Post(ShowProgressBar)
                                    }
                                }
                                .setNegativeButton("Non") { _, _ ->
                                    ShowProgressBar.updateProgress(0)
                                    dismissProgressBar()
                                }
                                .create()
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                        else {
                            // Any other existing state stops the pairing and shows the server's
                            // reply text unchanged.
                            ShowProgressBar.updateProgress(0)
                            dismissProgressBar()
                            val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                            val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                            displayedText.text=Checkasset
                            val dial = AlertDialog.Builder(this)
                                .setTitle("Information")
                                .setView(dialogViewWrite)
                                .setPositiveButton("OK") { _, _ ->
                                }
                                .create()
                            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                            dial.show()
                        }
                    }
                } else {
                    ShowProgressBar.updateProgress(0)
                    dismissProgressBar()
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                    displayedText.text="Une erreur est survenue avec cet Asset"
                    val dial = AlertDialog.Builder(this)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("OK") { _, _ ->
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    dial.show()
                }
            }
        } else {
            dismissProgressBar()
            val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
            val displayedText = dialogViewWrite.findViewById<TextView>(R.id.displayed)
            // When both checks fail, the unknown device is reported rather than the empty asset,
            // because IDdevice is tested first.
            displayedText.text = if (IDdevice == null) "Le Device : " + helper.scanned_device + " n'est pas dans la liste"
                else "Veuillez saisir un Asset"
            val dial = AlertDialog.Builder(this)
                .setTitle("Erreur")
                .setView(dialogViewWrite)
                .setPositiveButton("OK") { _, _ ->
                }
                .create()
            dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            dial.show()
        }
    }
    /**
     * A new dialog is created only when the current one is not attached. Repeated taps therefore
     * do not stack dialogs, and a dismissed instance is never shown again. It uses the "loading"
     * tag that onCreate looks for after a rotation.
     */
    fun ShowProgressBar(){
        if(!ShowProgressBar.isAdded)
        {
            ShowProgressBar=ShowProgress()
            ShowProgressBar.show(supportFragmentManager, "loading")
        }
    }
    fun dismissProgressBar()
    {
        // Only a dialog attached to the fragment manager is dismissed. A request may end after the
        // screen has saved its state, so the dismissal allows state loss.
        if (ShowProgressBar.isAdded) {
            ShowProgressBar.dismissAllowingStateLoss()
        }
    }

    /**
     * Runs on every return to this screen, including after qrScan, and clears both scan flags.
     * Calling setText fires the text watchers again, which write the values back into helper. If
     * the device value is not 8 characters long once it is in the field, the serial watcher clears
     * it.
     */
    override fun onResume() {
        super.onResume()

        val serverStatusBanner: TextView = findViewById(R.id.server_status_banner)

        // The banner is refreshed directly here. Only a value of true hides it, so a missing value
        // shows the banner as offline.
        if (helper.serverOnline.value == true) {
            serverStatusBanner.visibility = View.GONE
        } else {
            serverStatusBanner.visibility = View.VISIBLE
        }
        helper.scan_sn=false
        helper.scan_asset=false
        if(helper.scanned_asset!="")
        {
            val asset:EditText=findViewById(R.id.Asset_scanned)
            asset.setText(helper.scanned_asset)
        }
        if(helper.scanned_device!="")
        {
            val sn:EditText=findViewById(R.id.Sn_scanned)
            sn.setText(helper.scanned_device)
        }
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // e1 may be null; the start position then counts as 0, so the difference is measured
            // from the view origin. Example: a fling with diffX = 300 and diffY = 40 is horizontal
            // and positive, so it goes right to statut_asset. A fling with diffX = 40 and diffY =
            // 300 is ignored. The method returns true whether or not it navigates.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            return true
        }
    }
    /**
     * The slide animation is set right after startActivity so it applies to this transition. The
     * screen then finishes, so swiping does not stack screens. A left swipe slides in from the
     * right and opens desappairerAsset.
     */
    private fun onSwipeLeft() {
        val intent = Intent(this, desappairerAsset::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }
    /**
     * A right swipe opens statut_asset, using the animation pair that mirrors the left swipe.
     */
    private fun onSwipeRight() {
        val intent = Intent(this, statut_asset::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }
}
