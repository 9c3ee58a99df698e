/*
 * Drives the tracer and asset status screens under Robolectric against the platform stub. It
 * checks their popups and toasts, and the visible flags stored in the stub's TRACER_SPARE group.
 * Each press is followed by Host.runUntil, which pumps the main looper until a popup or toast
 * shows, so results are read only once the background work has answered. Errors are injected with
 * platform.failNext before a press, and a test that still gets the normal answer shows the app
 * repeated the failed request.
 */
package com.example.aalberts_app

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.statut_asset
import com.example.aalberts_app.Page.statut_tracer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import stubs.Host

class StatusTest : AppTest() {

    private fun tracerPage(sn: String?): statut_tracer {
        val page = menu<statut_tracer>(startApp(), R.id.statut_tracer)
        sn?.let { page.findViewById<EditText>(R.id.Sn_scanned).setText(it) }
        return page
    }

    /**
     * If no popup shows within runUntil's 20 s, its false result is dropped and popup() has just
     * been seen null, so the caller's assertEquals fails on null.
     */
    private fun checkTracer(page: statut_tracer): String? {
        page.findViewById<Button>(R.id.checkTracer).performClick()
        Host.runUntil { popup() != null }
        return popup()
    }

    /**
     * The three serials get the three answers from the seed: A1B2C3D4 is free, B2C3D4E5 is paired
     * with POMPE-01 and 0000FFFF is not listed. Lower-case input lands upper-case in
     * helper.scanned_device.
     */
    @Test
    fun tracerCheckTellsAvailablePairedOrUnknown() {
        val page = tracerPage("a1b2c3d4")
        assertEquals("A1B2C3D4", helper.scanned_device)
        assertEquals("Le Tracer est disponible (non apparié)", checkTracer(page))

        newestDialog().dismiss()
        page.findViewById<EditText>(R.id.Sn_scanned).setText("B2C3D4E5")
        assertEquals("Le Tracer est déjà apparié à l'Asset : POMPE-01", checkTracer(page))

        newestDialog().dismiss()
        page.findViewById<EditText>(R.id.Sn_scanned).setText("0000FFFF")
        assertEquals("Le Device : 0000FFFF n'est pas dans la liste", checkTracer(page))
    }

    @Test
    fun checksFailingOnceAnswerFromTheirRetry() {
        val page = tracerPage("A1B2C3D4")
        // The trailing slash makes this prefix match only a single decoder read, never the decoder
        // list, so one GET .../decoders/{id} answers 502.
        platform.failNext(1, 502, "GET /v2/applications/YOUR_APP_ID/decoders/")
        assertEquals("Le Tracer est disponible (non apparié)", checkTracer(page))

        newestDialog().dismiss()
        val assetPage = menu<statut_asset>(page, R.id.statut_asset)
        // This prefix matches the dtwin list and single dtwin reads alike, so whichever GET on
        // dtwins comes first answers 502.
        platform.failNext(1, 502, "GET /v2/applications/YOUR_APP_ID/dtwins")
        assertEquals("L'Asset existe et est dans le groupe : ASSET_EXPLOITATION", checkAsset(assetPage, "POMPE-01"))
    }

    @Test
    fun visibilityStepsFailingOnceAreRetried() {
        val page = tracerPage("A1B2C3D4")
        // Separate prefixes keep separate counts: the read and the write of group 10 each answer
        // 502 once.
        platform.failNext(1, 502, "GET /v2/applications/YOUR_APP_ID/groups/10")
        platform.failNext(1, 502, "PUT /v2/applications/YOUR_APP_ID/groups/10")
        setVisibility(page, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Modification éffectuée avec succès", ShadowToast.getTextOfLatestToast())
        assertEquals(false, platform.groupDtwins("TRACER_SPARE")["A1B2C3D4_TRACER_SPARE"])
    }

    @Test
    fun snFieldKeepsOnlyHexadecimalCharacters() {
        // Here "A1B2zzC3D4" leaves "A1B2C3" in the field and helper.scanned_device stays empty, so
        // this shortened value is not taken as a tracer.
        val page = tracerPage("A1B2zzC3D4")
        assertEquals("A1B2C3", page.findViewById<EditText>(R.id.Sn_scanned).text.toString())
        assertEquals("", helper.scanned_device)
    }

    /**
     * Waits for any toast, so an earlier toast would end the wait at once, and callers run
     * ShadowToast.reset() between calls. By the tests, BUTTON_NEGATIVE stores visible false and
     * BUTTON_POSITIVE stores true.
     */
    private fun setVisibility(page: statut_tracer, button: Int) {
        page.findViewById<Button>(R.id.checkTracerVisible).performClick()
        (newestDialog() as AlertDialog).getButton(button).performClick()
        Host.runUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun visibilityHidesAndShowsTheSpareDtwin() {
        val page = tracerPage("A1B2C3D4")
        setVisibility(page, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Modification éffectuée avec succès", ShadowToast.getTextOfLatestToast())
        assertEquals(false, platform.groupDtwins("TRACER_SPARE")["A1B2C3D4_TRACER_SPARE"])

        ShadowToast.reset()
        setVisibility(page, DialogInterface.BUTTON_POSITIVE)
        assertEquals(true, platform.groupDtwins("TRACER_SPARE")["A1B2C3D4_TRACER_SPARE"])
    }

    @Test
    fun visibilityNeedsATracerWhoseSpareIsInTheGroup() {
        val page = tracerPage(null)
        // There is no runUntil here, because with no serial the toast comes straight from the
        // click, without a dialog.
        page.findViewById<Button>(R.id.checkTracerVisible).performClick()
        assertEquals("Please scan a tracer before retry", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        page.findViewById<EditText>(R.id.Sn_scanned).setText("D4E5F6A7")
        // Snapshot of the group's flags. Since D4E5F6A7's spare is not in the group, the press
        // must leave the map equal and send no PUT at all.
        val before = platform.groupDtwins("TRACER_SPARE")
        setVisibility(page, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please scan a tracer before retry", ShadowToast.getTextOfLatestToast())
        assertEquals(before, platform.groupDtwins("TRACER_SPARE"))
        assertFalse(platform.requests.any { it.startsWith("PUT") })
    }

    private fun checkAsset(page: statut_asset, name: String): String? {
        page.findViewById<EditText>(R.id.Asset_scanned).setText(name)
        page.findViewById<Button>(R.id.checkAsset).performClick()
        Host.runUntil { popup() != null }
        return popup()
    }

    @Test
    fun assetCheckTellsItsGroupOrThatItIsMissing() {
        val page = menu<statut_asset>(startApp(), R.id.statut_asset)
        assertEquals("L'Asset existe et est dans le groupe : ASSET_EXPLOITATION", checkAsset(page, "pompe-01"))
        newestDialog().dismiss()
        assertEquals("L'Asset n'existe pas", checkAsset(page, "POMPE-99"))
    }

    /**
     * The first activity is paused and stopped while its check runs, yet the popup still appears
     * and loading_dialog is gone. The second is recreated right after the press. With an
     * always-false condition, runUntil then pumps for the full 2 s, after which the new instance
     * must hold no loading_dialog.
     */
    @Test
    fun assetCheckEndsWellWhenItsScreenIsLeftOrTurned() {
        startApp()
        val left = Robolectric.buildActivity(statut_asset::class.java).setup()
        left.get().findViewById<EditText>(R.id.Asset_scanned).setText("POMPE-01")
        left.get().findViewById<Button>(R.id.checkAsset).performClick()
        left.pause().stop()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("L'Asset existe et est dans le groupe : ASSET_EXPLOITATION", popup())
        assertNull(left.get().supportFragmentManager.findFragmentByTag("loading_dialog"))

        val turned = Robolectric.buildActivity(statut_asset::class.java).setup()
        turned.get().findViewById<Button>(R.id.checkAsset).performClick()
        val page = turned.recreate().get()
        Host.runUntil(seconds = 2) { false }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
    }

    @Test
    fun assetCheckClosesTheLoadingDialogAfterThreeFailures() {
        val page = menu<statut_asset>(startApp(), R.id.statut_asset)
        // No prefix, so the next three requests of any kind answer 500. The check must end with
        // checkAssetError true, the loading dialog removed and exactly three reads of the dtwin
        // list.
        platform.failNext(3)
        page.findViewById<EditText>(R.id.Asset_scanned).setText("POMPE-01")
        page.findViewById<Button>(R.id.checkAsset).performClick()
        assertTrue(Host.runUntil { helper.checkAssetError.value == true })
        Host.runUntil { page.supportFragmentManager.findFragmentByTag("loading_dialog") == null }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading_dialog"))
        assertEquals(3, platform.requests.count { it.endsWith("/dtwins") })
    }
}
