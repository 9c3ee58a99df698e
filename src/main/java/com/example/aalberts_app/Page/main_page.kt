/*
 * Main screen activity. The toolbar menu opens the other screens, and the log entries save or
 * share the log file. It shows the app name and id and a server-offline banner, all driven by
 * helper LiveData. On resume, while helper.isAppRunning is false, it shows a loading dialog, pings
 * MQTT and, 1.5 s later, asks the API for a token if internet is available. The dialog closes when
 * helper.startActionEnded becomes true. A left fling opens statut_tracer.
 */
package com.example.aalberts_app.Page

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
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
import com.example.aalberts_app.Loading.showLoading
import com.example.aalberts_app.R
import kotlinx.coroutines.launch
import kotlin.math.abs

class main_page : AppCompatActivity() {
    /**
     * Created once per activity instance. onResume shows it and the startActionEnded observer
     * dismisses it; both check isAdded so neither acts twice.
     */
    private val loadingDialog = showLoading()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.app_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.main_page -> {
                // Every navigation entry starts its target and finishes this activity, so picking
                // main_page replaces this screen with a fresh instance.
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
                // Both log entries build a LogManager from helper.contextGlobal and return true
                // without leaving the screen.
                val logManager = LogManager(helper.contextGlobal)
                logManager.saveLogFileToDownloads()
                true
            }
            R.id.shareLogs -> {
                val logManager = LogManager(helper.contextGlobal)
                logManager.shareLogFile()
                true
            }
            else -> {
                // Si on ne reconnaît pas l'ID, on laisse le système traiter
                super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_page)
        // A loading dialog restored after a rotation is not loadingDialog, which the start-up shows
        // again in onResume, so nothing would close it.
        (supportFragmentManager.findFragmentByTag("loading_dialog") as? DialogFragment)?.dismiss()

        // contextGlobal is set before askPerm and any LogManager use, since the shown code builds
        // LogManager from it.
        helper.contextGlobal = this
        helper.askPerm()
        val toolbar: Toolbar = findViewById(R.id.menuApp)
        setSupportActionBar(toolbar)

        val overflowIcon = ContextCompat.getDrawable(this, R.drawable.menu)
        toolbar.overflowIcon = overflowIcon

        // Appliquer le padding pour éviter que le menu passe sous la barre de notifications
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // The top padding equals the status bar inset, so a 24 px status bar gives 24 px of
            // top padding. The insets are returned unchanged so other views still receive them.
            view.setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)
            insets
        }

        val gestureDetector = GestureDetector(this, SwipeGestureListener())
        val rootView = findViewById<View>(R.id.main_page)
        rootView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            // Returning true consumes every touch on the root view, so the detector receives the
            // full gesture from the first down event, which onFling needs.
            true
        }

        val AppName = findViewById<TextView>(R.id.App_Name)
        val AppID = findViewById<TextView>(R.id.App_ID)

        AppName.text = helper.app_name.value
        AppID.text = helper.app_id.value

        // The texts are set directly first; these observers keep them in step with later changes.
        helper.app_name.observe(this) {
            AppName.text = it
        }

        helper.app_id.observe(this) {
            AppID.text = it
        }

        helper.startActionEnded.observe(this) {
            // The dialog is dismissed only while it is attached to the fragment manager.
            if (it == true && loadingDialog.isAdded) {
                loadingDialog.dismiss()
            }
        }
        val settingsBTN = findViewById<ImageButton>(R.id.settings)
        settingsBTN.setOnClickListener {
            val settingsIntent = Intent(this,settings::class.java)
            startActivity(settingsIntent)
        }
        val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)

        helper.serverOnline.observe(this) { isOnline ->
            if (!isOnline) {
                serverStatusBanner.visibility = View.VISIBLE
            } else {
                serverStatusBanner.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The start-up sequence runs only while helper.isAppRunning is false; otherwise only the
        // banner is refreshed.
        if(!helper.isAppRunning) {

            if (!loadingDialog.isAdded) {
                loadingDialog.show(supportFragmentManager, "loading_dialog")
            }
            // This is reassigned here because another activity may have replaced it after
            // onCreate.
            helper.contextGlobal = this
            val mqtt = MQTT()

            // Launched in lifecycleScope, so the ping is cancelled if this activity is destroyed.
            lifecycleScope.launch {
                mqtt.ping()
            }

            // After 1500 ms on the main thread, connectivity is checked; the token request runs
            // only when it is available.
            Handler(Looper.getMainLooper()).postDelayed({
                if (helper.isInternetAvailable(this)) {
                    lifecycleScope.launch {

                        val logManager = LogManager(helper.contextGlobal)
                        logManager.addLog("GetToken")
                        val reponse = API.api_getToken("grant_type=password&username=user@service.example&password=PASSWORD_PLACEHOLDER")
                        // Le contenu de la réponse contient le jeton : on ne le journalise pas
                        Log.e("REPONSE", if (reponse.isNullOrEmpty()) "empty token response" else "token response received")
                    }
                } else {
                    Toast.makeText(this,"Please active internet on your phone",Toast.LENGTH_SHORT).show()
                }
            }, 1500)
        } else {
            val serverStatusBanner = findViewById<TextView>(R.id.server_status_banner)

            // A null value, before any update, counts as offline and leaves the banner visible.
            if (helper.serverOnline.value == true) {
                serverStatusBanner.visibility = View.GONE
            } else {
                serverStatusBanner.visibility = View.VISIBLE
            }
        }
    }




    private fun onSwipeLeft() {
        val intent = Intent(this, statut_tracer::class.java)
        startActivity(intent)
        // The slide animations play in place of the default transition before this activity
        // finishes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        finish()
    }

    private fun onSwipeRight() {
            }

    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // If e1 is null, its start coordinates count as 0, so the difference equals e2's own
            // position.
            val diffX = e2.x - (e1?.x ?: 0f)
            val diffY = e2.y - (e1?.y ?: 0f)

            // Only mostly horizontal flings count. diffX = -300 with diffY = 50 is a left swipe,
            // while diffX = 100 with diffY = 200 is ignored.
            if (abs(diffX) > abs(diffY)) {
                if (diffX > 0) {
                    onSwipeRight()
                } else {
                    onSwipeLeft()
                }
            }
            // Every fling is reported as handled, vertical ones included.
            return true
        }
    }
}
