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
import androidx.lifecycle.lifecycleScope

import com.example.aalberts_app.R
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.LogManager
import com.example.aalberts_app.Helper.MQTT
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Loading.ShowProgress

import kotlinx.coroutines.launch

import java.util.Locale

class desappairerAsset : AppCompatActivity() {
    private var ShowProgressBar =
        ShowProgress()//Item car fragment pour pouvoir dismiss() cet item

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.app_menu, menu)
        return true
    }

    //Gestion du menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.main_page -> {
                val page= Intent(this, main_page::class.java)
                startActivity(page)
                finish()
                true
            }R.id.statut_tracer -> {
                val page= Intent(this, statut_tracer::class.java)
                startActivity(page)
                finish()
                true
            }R.id.statut_asset -> {
                val page= Intent(this, statut_asset::class.java)
                startActivity(page)
                finish()
                true
            }
            R.id.pairing -> {
                val page= Intent(this, pairer::class.java)
                startActivity(page)
                finish()
                true
            }
            R.id.unpairingAsset -> {
                // Selecting the current page starts a new copy of it and finishes this one.
                val page= Intent(this, desappairerAsset::class.java)
                startActivity(page)
                finish()
                true
            }
            R.id.unpairingTracer -> {
                val page= Intent(this, desappairerTracer::class.java)
                startActivity(page)
                finish()
                true
            }
            R.id.downloadLogs -> {
                //Création du fichier et téléchargement du fichier de log dans la couche Download
                LogManager(helper.contextGlobal).saveLogFileToDownloads()
                true
            }
            R.id.shareLogs -> {
                //Création du fichier de log et ouverture du menu de partage
                LogManager(helper.contextGlobal).shareLogFile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unpairing_asset)
        // A progress dialog restored after a rotation belongs to an unpairing that stopped with the
        // old screen, and nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading") as? DialogFragment)?.dismiss()

        //Gestion du menu
        val myToolbar = findViewById<Toolbar>(R.id.menuApp)
        setSupportActionBar(myToolbar)
        myToolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)

        //Gestion de l'encoche
        // Ajuste la position de la toolbar en fonction de l'encoche
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar) { view, insets ->
            // Hauteur de la barre de statut (encoche comprise)
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Ajuster le padding top de la toolbar pour la faire passer sous l'encoche
            view.setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)
            // The insets are returned unconsumed so other views still receive them.
            insets
        }

        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val mainLayout = findViewById<View>(R.id.main_page)
        // Returning true consumes every touch, so the detector also gets ACTION_DOWN and can
        // report flings.
        mainLayout.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        val cameraBtn = findViewById<ImageButton>(R.id.camera_button)
        cameraBtn.setOnClickListener {
            // These flags mark the coming scan as an asset scan. onResume clears both when this
            // page comes back.
            helper.scan_sn = false
            helper.scan_asset = true
            val page= Intent(this, qrScan::class.java)
            this.startActivity(page)
        }

        val asset = findViewById<EditText>(R.id.Asset_scanned)

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Locale.ROOT keeps upper-casing independent of the device language. Only the
                // stored value is upper-cased; the field keeps the typed case.
                helper.scanned_asset = asset.text.toString().uppercase(Locale.ROOT)
            }
        }
        asset.addTextChangedListener(textWatcher)

        val unpairingAsset = findViewById<Button>(R.id.unpairingAsset)
        unpairingAsset.setOnClickListener {
            lifecycleScope.launch {
                helper.progressText = "Désappairage et archivage en cours ..." //Texte à affciher lorsque l'overlay s'affiche
                // Built at click time, so the success text names the asset entered when the button
                // was pressed.
                helper.apiSuccess =
                    "Désappairage et archivage effectués.\n" + "Asset : ${helper.scanned_asset}" //Texte de succès à l'appel à l'API
                ShowProgressBar()
                val mqtt = MQTT()
                val pingResult = mqtt.ping()
                // Anything other than true asks the user before calling the API.
                if (pingResult == true) {
                    callAPI()
                } else {
                    // Création du layout de la boîte de dialogue
                    val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
                    val txtDisplayed = dialogViewWrite.findViewById<TextView>(R.id.displayed)
                    // Affichage du texte passé en paramètre dans la boîte de dialogue
                    txtDisplayed.text = "Le serveur semble hors ligne, voulez vous continuer ?"
                    //Configuration de la boite de dialogue
                    val dial = AlertDialog.Builder(this@desappairerAsset)
                        .setTitle("Information")
                        .setView(dialogViewWrite)
                        .setPositiveButton("Oui") { _, _ ->
                            lifecycleScope.launch {
                                callAPI()
                            }
                        }.setNegativeButton("Non") { _, _ ->
                            dismissProgressBar()
                        }
                        .create()
                    dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
                    //Affichage de la boite de dialogue créée
                    dial.show()
                }
            }
        }

        // Only true closes the overlay; false and null are ignored.
        helper.checkTracerError.observe(this) { hasError ->
            if (hasError == true) {
                dismissProgressBar()
            }
        }

        helper.checkAssetError.observe(this) { hasError ->
            if (hasError == true) {
                dismissProgressBar()
            }
        }

        helper.unpairingError.observe(this) { hasError ->
            if (hasError == true) {
                dismissProgressBar()
            }
        }

        val serverStatus = findViewById<TextView>(R.id.server_status_banner)
        // Observe le statut de la connexion au serveur
        helper.serverOnline.observe(this) { isOnline ->
            if (!isOnline) {
                serverStatus.visibility = View.VISIBLE
            } else {
                serverStatus.visibility = View.GONE
            }
        }
    }

    suspend fun callAPI(){
        LogManager(helper.contextGlobal).addLog("UnpairingAsset")
        val reponse_check = API.api_asset_check(helper.scanned_asset)
        // "L'Asset" is exactly 7 characters, so any reply not opening with it, including an empty
        // one, gets the generic error.
        val initialText = reponse_check.take(7)
        if (initialText == "L'Asset") {
            // "n'existe" is tested before "existe et est". Only a reply that exists and is not in
            // ASSET_ARCHIVES reaches the unpairing call.
            if(reponse_check.contains("n'existe")) {
                showInfo("L'Asset n'existe pas.")
            } else if(reponse_check.contains("existe et est")){
                if(reponse_check.contains("ASSET_ARCHIVES")) {
                    showInfo("L'Asset est déjà archivé.")
                } else {
                    // The overlay from the click may have been closed by an error observer
                    // meanwhile; when it is still showing, this call does nothing.
                    ShowProgressBar()
                    // This passes the current overlay fragment held in the property, not the
                    // function, so the unpairing call can dismiss that same instance when it ends.
                    API.api_unpairing_dtwinList(helper.scanned_asset, ShowProgressBar)
                }
            }
        } else {
            showInfo("Une erreur est survenue avec cet Asset")
        }
    }

    private fun showInfo(msg: String){
        // The check is over, so the progress dialog from the click is closed
        dismissProgressBar()
        // Création du layout de la boîte de dialogue
        val dialogViewWrite = layoutInflater.inflate(R.layout.popup_perso, null)
        val txtDisplayed = dialogViewWrite.findViewById<TextView>(R.id.displayed)
        // Affichage du texte passé en paramètre dans la boîte de dialogue
        txtDisplayed.text = msg
        //Configuration de la boite de dialogue
        val dial = AlertDialog.Builder(this)
            .setTitle("Information")
            .setView(dialogViewWrite)
            .setPositiveButton("OK") { _, _ -> }
            .create()
        dial.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        dial.show()
    }

    /**
     * Fonction pour l'affichage du chargement
     */
    fun ShowProgressBar() {
        // A fresh ShowProgress is built only when none is showing, so repeated calls never stack
        // two overlays and a dismissed fragment is never shown again.
        if (!ShowProgressBar.isAdded) {
            ShowProgressBar = ShowProgress()
            ShowProgressBar.show(supportFragmentManager, "loading")
        }
    }

    /**
     * Fonction pour la fermeture du chargement
     */
    fun dismissProgressBar() {
        // A request may end after the screen has saved its state, so the dismissal allows state loss.
        if (ShowProgressBar.isAdded) {
            ShowProgressBar.dismissAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()

        val serverStatus = findViewById<TextView>(R.id.server_status_banner)

        // The LiveData value can still be null here, which shows the banner until the server is
        // known to be online. The observer in onCreate handles later changes.
        if(helper.serverOnline.value == true){
            serverStatus.visibility = View.GONE
        } else {
            serverStatus.visibility = View.VISIBLE
        }

        helper.scan_sn = false
        helper.scan_asset = false
        // An empty value leaves the field as it is. Otherwise the value, for example from the
        // scanner, is written back, and the watcher stores it again.
        if(helper.scanned_asset != "") {
            val asset = findViewById<EditText>(R.id.Asset_scanned)
            asset.setText(helper.scanned_asset)
        }
    }

    private fun onSwipeLeft() {
        val intent = Intent(this, desappairerTracer::class.java)
        startActivity(intent)
        // Propriété de l'animation (à définir dans res/anim)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun onSwipeRight() {
        val intent = Intent(this, pairer::class.java)
        startActivity(intent)
        // Propriété de l'animation (à définir dans res/anim)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        finish()
    }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // When e1 is null, the distance is measured from 0.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Vérifiez si le swipe est horizontal
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (diffX > 0) {
                    // Swipe vers la droite
                    onSwipeRight()
                } else {
                    // Swipe vers la gauche
                    onSwipeLeft()
                }
            }
            return true
        }
    }
}
