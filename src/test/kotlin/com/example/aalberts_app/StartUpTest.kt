/*
 * Tests main_page's start-up against the platform started by Host. It covers the toolbar, views
 * and loading dialog shown at once. It also covers the application name and id and the device,
 * group and template lists loaded afterwards, and the banner shown when the broker cannot be
 * reached. Other tests cover the retry of each start-up request, a recreation during start-up, and
 * giving up after three failed tries. Start-up reports through helper's LiveData, so each test
 * waits on startActionEnded or initVariableError before asserting.
 */
package com.example.aalberts_app

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.main_page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host

class StartUpTest : AppTest() {

    @Test
    fun mainPageOpensWithToolbarMenuViewsAndLoadingDialog() {
        // The page is read right after setup(), so the loading dialog is checked while start-up is
        // still running. The final wait keeps start-up from running on into the next test.
        val page = Robolectric.buildActivity(main_page::class.java).setup().get()
        val toolbar = page.findViewById<Toolbar>(R.id.menuApp)
        assertEquals(8, toolbar.menu.size())
        assertNotNull(page.findViewById<TextView>(R.id.App_Name))
        assertNotNull(page.findViewById<TextView>(R.id.App_ID))
        assertNotNull(page.findViewById<ImageButton>(R.id.settings))
        assertNotNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
        Host.runUntil { helper.startActionEnded.value == true }
    }

    @Test
    fun startUpShowsTargetApplicationAndLoadsTheLists() {
        val page = startApp()
        assertEquals("AALBERTS SURFACE TECHNOLOGIES", page.findViewById<TextView>(R.id.App_Name).text.toString())
        assertEquals("YOUR_APP_ID", page.findViewById<TextView>(R.id.App_ID).text.toString())
        // The banner stays hidden because startApp() waited for serverOnline.
        assertEquals(View.GONE, page.findViewById<View>(R.id.server_status_banner).visibility)
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
        assertTrue(helper.isAppRunning)
        // The lists must match the platform data in order: four devices, three groups and three
        // view templates, plus binding references taken from those templates.
        assertEquals(listOf("A1B2C3D4", "B2C3D4E5", "C3D4E5F6", "D4E5F6A7"), helper.device_list.map { it.identifier })
        assertEquals(listOf("TRACER_SPARE", "ASSET_EXPLOITATION", "ASSET_ARCHIVES"), helper.group_list.map { it.name })
        assertEquals(listOf("ASSET_VIEW", "TRACER_VIEW", "ASSET_GROUP_VIEW"), helper.templates_references.map { it.name })
        assertEquals("bnd-tracer-device", helper.bindingRef_Tracer_View)
        assertEquals("bnd-connection-asset", helper.bindingRef_Asset_Group_View)
    }

    @Test
    fun bannerShowsWhenTheBrokerIsDown() {
        // The broker URL is set before the page is built, so start-up's broker check fails and the
        // banner becomes visible.
        helper.broker_url = "tcp://127.0.0.1:1"
        val page = Robolectric.buildActivity(main_page::class.java).setup().get()
        assertTrue(Host.runUntil { helper.startActionEnded.value == true })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.server_status_banner).visibility)
    }

    @Test
    fun everyStepFailingOnceIsRetriedAndTheStartUpGoesOn() {
        // one answer that is not JSON (200), one error status or one dropped connection (0) at each step
        val app = "GET /v2/applications/YOUR_APP_ID"
        // Each count stays below three, so every step succeeds on a later try. The loaded lists
        // must then match those of the plain start-up. The token request fails once, giving the
        // two POST /token requests counted below.
        platform.failNext(1, 200, "POST /token")
        platform.failNext(1, 200, "GET /v2/applications")
        platform.failNext(1, 502, "$app/templates")
        listOf("tracer", "asset", "asset-group").forEach { platform.failNext(1, 200, "$app/templates/tpl-$it-view") }
        // Two failures on the decoders read still leave one try to succeed.
        platform.failNext(2, 0, "$app/decoders")
        platform.failNext(1, 200, "$app/accessgroups")
        platform.failNext(1, 200, "$app/groups")
        Robolectric.buildActivity(main_page::class.java).setup()
        // The wait allows 40 seconds because each retry lengthens the start-up.
        assertTrue(Host.runUntil(40) { helper.startActionEnded.value == true })
        assertTrue(helper.isAppRunning)
        assertEquals(2, platform.requests.count { it == "POST /token" })
        assertEquals(listOf("A1B2C3D4", "B2C3D4E5", "C3D4E5F6", "D4E5F6A7"), helper.device_list.map { it.identifier })
        assertEquals(listOf("TRACER_SPARE", "ASSET_EXPLOITATION", "ASSET_ARCHIVES"), helper.group_list.map { it.name })
        // Four access groups are loaded, and this count is checked only here.
        assertEquals(4, helper.access_group_id.size)
        assertEquals("bnd-tracer-device", helper.bindingRef_Tracer_View)
        assertEquals("bnd-asset-tracer", helper.bindingRef_Asset_View)
        assertEquals("bnd-connection-asset", helper.bindingRef_Asset_Group_View)
    }

    @Test
    fun turningTheScreenDuringTheStartUpLeavesNoLoadingDialog() {
        // recreate() destroys and rebuilds the page during start-up, so the new instance must not
        // keep a loading dialog once start-up ends.
        val page = Robolectric.buildActivity(main_page::class.java).setup().recreate().get()
        assertTrue(Host.runUntil { helper.startActionEnded.value == true })
        // Waits up to 2 seconds for the dialog to go, then asserts, so a lingering dialog fails
        // the test.
        Host.runUntil(seconds = 2) { page.supportFragmentManager.findFragmentByTag("loading_dialog") == null }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }

    @Test
    fun startUpGivesUpAfterThreeFailedTries() {
        // A hundred failures cover every try. The three POST /token requests show start-up tried
        // three times before setting initVariableError and leaving isAppRunning false.
        platform.failNext(100)
        Robolectric.buildActivity(main_page::class.java).setup()
        assertTrue(Host.runUntil { helper.initVariableError.value == true })
        assertEquals(3, platform.requests.count { it == "POST /token" })
        assertFalse(helper.isAppRunning)
    }
}
