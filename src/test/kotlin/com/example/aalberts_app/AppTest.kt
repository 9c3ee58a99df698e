package com.example.aalberts_app

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.main_page
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Host
import stubs.PlatformStub
import java.io.File

/** Each test runs the app as it starts, against the stand-ins, from a fresh app state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var platform: PlatformStub
    val logFile: File get() = File(RuntimeEnvironment.getApplication().filesDir, "app_logs_AALBERTS.txt")

    @Before
    fun startHost() {
        // helper's and API's companions outlive a test in the same sandbox
        helper.isAppRunning = false
        helper.extendedLog = false
        helper.scan_sn = false
        helper.scan_asset = false
        helper.scanned_device = ""
        helper.scanned_asset = ""
        helper.serverOnline = MutableLiveData(false)
        helper.startActionEnded = MutableLiveData(false)
        helper.initVariableError = MutableLiveData(false)
        helper.checkTracerError = MutableLiveData(false)
        helper.visibleTracerError = MutableLiveData(false)
        helper.checkAssetError = MutableLiveData(false)
        helper.pairingError = MutableLiveData(false)
        helper.unpairingError = MutableLiveData(false)
        helper.templates_references.clear()
        helper.device_list.clear()
        helper.access_group_id.clear()
        helper.group_list.clear()
        helper.bindingRef_Tracer_View = ""
        helper.bindingRef_Asset_View = ""
        helper.bindingRef_Asset_Group_View = ""
        API.deviceList_unpair = JSONArray()
        API.retry = 0
        API.dtwinId_dtwinDetails = 0
        API.dtwinId_unpair_asset = 0
        logFile.delete()
        platform = Host.start()
    }

    @After
    fun stopHost() = Host.stop(platform)

    /** Restarts the platform stand-in, before the app starts, on a copy of its data that [edit] changed. */
    fun reseed(edit: (JSONObject) -> Unit) {
        platform.stop()
        val data = JSONObject(File("stubs/platform-data.json").readText()).also(edit)
        platform = PlatformStub(File.createTempFile("platform-data", ".json").apply { writeText(data.toString()); deleteOnExit() })
        helper.api_url = platform.url
    }

    fun JSONArray.named(name: String): JSONObject = (0 until length()).map { getJSONObject(it) }.first { it.getString("name") == name }

    /** main_page as the launcher starts it, once its start-up has ended. */
    fun startApp(): main_page {
        val page = Robolectric.buildActivity(main_page::class.java).setup().get()
        assertTrue(Host.runUntil { helper.startActionEnded.value == true && helper.serverOnline.value == true })
        return page
    }

    /** The page that [from] started, created and resumed. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun <T : Activity> menu(from: Activity, item: Int): T {
        shadowOf(from).clickMenuItem(item)
        return next(from)
    }

    /** The text of the newest popup_perso dialog. */
    fun popup(): String? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.displayed) != null }
        ?.findViewById<TextView>(R.id.displayed)?.text?.toString()

    /** The text of the api_success popup, once shown. */
    fun successText(): String? = ShadowDialog.getShownDialogs()
        .firstNotNullOfOrNull { it.findViewById<TextView>(R.id.text)?.text?.toString() }

    fun newestDialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }
}
