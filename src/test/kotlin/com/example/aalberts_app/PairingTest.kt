/*
 * Drives the pairer page end to end against the platform started by Host. Each test types an asset
 * name and a tracer serial and clicks pair. It then inspects the platform's stored dtwins and
 * group memberships, the requests it received and the MQTT notices. platform.failNext, called
 * before the click, makes chosen requests fail, to show that one or two failures are retried and
 * three stop the pairing. The refusal cases check that no POST ending in /dtwins was made and that
 * the loading fragment is gone.
 */
package com.example.aalberts_app

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.aalberts_app.Helper.API
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.pairer
import com.example.aalberts_app.Page.statut_tracer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.Host

class PairingTest : AppTest() {

    /**
     * Opens pairer from the started main page through the menu, fills both fields and clicks the
     * pairing button. The caller waits for the outcome itself.
     */
    private fun pair(asset: String, sn: String): pairer {
        val page = menu<pairer>(startApp(), R.id.pairing)
        page.findViewById<EditText>(R.id.Asset_scanned).setText(asset)
        page.findViewById<EditText>(R.id.Sn_scanned).setText(sn)
        page.findViewById<Button>(R.id.pairing).performClick()
        return page
    }

    /**
     * Asserts the whole result of a successful pairing. It checks the success text, and the new
     * asset dtwin bound with decoder id 103 and placed in ASSET_EXPLOITATION. The tracer's spare
     * dtwin must be left with a null decoder and marked false in TRACER_SPARE. There must be an
     * API/pairing notice for the asset, and the tracer status page must then report that asset.
     */
    private fun pairsAfterwards(page: pairer, asset: String, sn: String) {
        // The wait allows 40 seconds, since retried steps lengthen the pairing.
        assertTrue(Host.runUntil(40) { successText() != null })
        assertEquals("Creation et appairage effectués.\nAsset : $asset\nTracer : $sn", successText())
        val dtwin = platform.dtwin(asset)!!
        assertEquals(103, dtwin.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
        assertEquals("ASSET_EXPLOITATION", dtwin.getJSONArray("groups").getJSONObject(0).getString("name"))
        assertTrue(platform.dtwin("${sn}_TRACER_SPARE")!!.getJSONArray("bindings").getJSONObject(0).isNull("decoder"))
        assertEquals(false, platform.groupDtwins("TRACER_SPARE")["${sn}_TRACER_SPARE"])
        // Notices arrive asynchronously, so the test waits for one naming this asset before
        // reading the serial from the latest API/pairing notice.
        assertTrue(Host.runUntil {
            Host.mqtt.notices.any { it.first == "API/pairing" && JSONObject(it.second).optString("asset") == asset }
        })
        assertEquals(sn, JSONObject(Host.mqtt.notices.last { it.first == "API/pairing" }.second).getString("sn"))

        val status = menu<statut_tracer>(page, R.id.statut_tracer)
        status.findViewById<EditText>(R.id.Sn_scanned).setText(sn)
        status.findViewById<Button>(R.id.checkTracer).performClick()
        // Waits for the status check's popup, so popup() is read only once the answer has been
        // shown.
        Host.runUntil { popup()?.contains("apparié") == true }
        assertEquals("Le Tracer est déjà apparié à l'Asset : $asset", popup())
    }

    @Test
    fun pairingCreatesTheAssetBoundToTheTracer() {
        val page = pair("POMPE-NEW", "C3D4E5F6")
        pairsAfterwards(page, "POMPE-NEW", "C3D4E5F6")
    }

    @Test
    fun everyStepFailingOnceIsRetriedAndThePairingEnds() {
        // one answer that is not JSON (200) or one dropped connection (0) at each step after the checks
        val app = "/v2/applications/YOUR_APP_ID"
        // Each count stays below three, the number of failures that stops a step in
        // stepFailingThreeTimesStopsThePairing. So every step must still succeed on a later try
        // and the result must match the plain pairing.
        platform.failNext(1, 200, "POST $app/dtwins")
        platform.failNext(1, 200, "GET $app/groups/20")
        platform.failNext(2, 0, "POST $app/groups/20/bindings")
        platform.failNext(1, 200, "GET $app/dtwins", skip = 1) // the asset check reads the list first
        platform.failNext(1, 200, "GET $app/dtwins/")
        platform.failNext(2, 0, "PUT $app/dtwins/")
        platform.failNext(1, 200, "GET $app/groups/10")
        platform.failNext(2, 0, "PUT $app/groups/10")
        val page = pair("POMPE-NEW", "C3D4E5F6")
        pairsAfterwards(page, "POMPE-NEW", "C3D4E5F6")
        // Two POST requests show that the failed dtwin creation was repeated rather than skipped.
        assertEquals(2, platform.requests.count { it == "POST $app/dtwins" })
    }

    @Test
    fun alreadyPairedTracerIsNotPairedAgain() {
        // B2C3D4E5 is already paired to POMPE-01 in the platform data, so the pairing stops at the
        // tracer check.
        val page = pair("POMPE-NEW", "B2C3D4E5")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le Tracer est déjà appairé à l'Asset : POMPE-01", popup())
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertNull(platform.dtwin("POMPE-NEW"))
        assertFalse(platform.requests.any { it.startsWith("POST") && it.endsWith("/dtwins") })
    }

    @Test
    fun tracerCheckFailingThreeTimesStopsThePairing() {
        // Three 500 answers on the decoders read make the tracer check fail on every try.
        platform.failNext(3, 500, "GET /v2/applications/YOUR_APP_ID/decoders/")
        val page = pair("POMPE-NEW", "B2C3D4E5")
        assertTrue(Host.runUntil { helper.checkTracerError.value == true })
        // A predicate that is never true just lets 2 seconds pass, giving the page time to remove
        // its loading fragment before the assert.
        Host.runUntil(seconds = 2) { false }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertFalse(platform.requests.any { it.startsWith("POST") && it.endsWith("/dtwins") })
    }

    @Test
    fun serialNotInTheListOrCutShortIsNotPaired() {
        // 0000FFFF is not in the device list loaded at start-up, so it is refused before anything
        // is created.
        val page = pair("POMPE-NEW", "0000FFFF")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le Device : 0000FFFF n'est pas dans la liste", popup())
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))

        newestDialog().dismiss()
        // The full serial is typed first, then the six-character one. The shortened serial must be
        // refused too, and the popup then names no device.
        page.findViewById<EditText>(R.id.Sn_scanned).setText("C3D4E5F6")
        page.findViewById<EditText>(R.id.Sn_scanned).setText("C3D4E5")
        page.findViewById<Button>(R.id.pairing).performClick()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le Device :  n'est pas dans la liste", popup())
        assertFalse(platform.requests.any { it.startsWith("POST") && it.endsWith("/dtwins") })
    }

    @Test
    fun assetWithoutGroupOrTracerWithoutItsSpareIsNotPaired() {
        // POMPE-SEULE gets an access group and an asset binding but no group, which makes the
        // asset check refuse it.
        reseed { data ->
            data.getJSONArray("dtwins").put(JSONObject().put("id", 2003).put("name", "POMPE-SEULE").put("templateReference", "tpl-asset-view")
                .put("accessGroups", JSONArray(listOf(1))).put("bindings", JSONArray().put(JSONObject().put("reference", "bnd-asset-tracer"))))
            // its name does not start with the serial, so the pairing cannot find it by that
            data.getJSONArray("dtwins").named("D4E5F6A7_TRACER_SPARE").put("name", "SPARE-D4E5F6A7_TRACER_SPARE")
        }
        val page = pair("POMPE-SEULE", "C3D4E5F6")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Une erreur est survenue avec cet Asset", popup())
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))

        newestDialog().dismiss()
        API.dtwinId_dtwinDetails = 1001 // left by an earlier pairing of A1B2C3D4
        page.findViewById<EditText>(R.id.Asset_scanned).setText("POMPE-NEW")
        page.findViewById<EditText>(R.id.Sn_scanned).setText("D4E5F6A7")
        page.findViewById<Button>(R.id.pairing).performClick()
        // pairingError is set, yet no success text appears and A1B2C3D4's spare keeps decoder 101.
        // So the id left in API.dtwinId_dtwinDetails did not bind anything.
        assertTrue(Host.runUntil { helper.pairingError.value == true })
        Host.runUntil(seconds = 2) { false }
        assertNull(successText())
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertEquals(101, platform.dtwin("A1B2C3D4_TRACER_SPARE")!!.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
    }

    @Test
    fun archivedAssetRefusedLeavesEverythingAsItWas() {
        // POMPE-OLD is archived, so the page asks before going on. The negative answer must leave
        // no PUT and no POST under /v2.
        val page = pair("POMPE-OLD", "C3D4E5F6")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("L'Asset est archivé, voulez vous tout de même l'utilisé ?", popup())
        (newestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.runUntil { page.supportFragmentManager.findFragmentByTag("loading") == null }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertFalse(platform.requests.any { it.startsWith("PUT") || it.startsWith("POST /v2") })
    }

    @Test
    fun brokerDownAsksAndPairsOnYes() {
        val page = menu<pairer>(startApp(), R.id.pairing)
        // The broker URL is changed after start-up, once startApp() has seen the server online. So
        // only the pairing's broker check fails, and the popup asks whether to continue.
        helper.broker_url = "tcp://127.0.0.1:1"
        page.findViewById<EditText>(R.id.Asset_scanned).setText("POMPE-NEW")
        page.findViewById<EditText>(R.id.Sn_scanned).setText("C3D4E5F6")
        page.findViewById<Button>(R.id.pairing).performClick()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le serveur semble hors ligne, voulez vous continuer ?", popup())
        (newestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.runUntil { successText() != null })
        assertEquals(103, platform.dtwin("POMPE-NEW")!!.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
    }

    @Test
    fun stepFailingThreeTimesStopsThePairing() {
        // Three 500 answers on the asset creation use up its tries. No POMPE-NEW dtwin exists, and
        // the tracer's spare is still marked true in TRACER_SPARE.
        platform.failNext(3, 500, "POST /v2/applications/YOUR_APP_ID/dtwins")
        val page = pair("POMPE-NEW", "C3D4E5F6")
        assertTrue(Host.runUntil { helper.pairingError.value == true })
        Host.runUntil { page.supportFragmentManager.findFragmentByTag("loading") == null }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertEquals("Une erreur est survenue, veuillez réessayer", ShadowToast.getTextOfLatestToast())
        assertNull(platform.dtwin("POMPE-NEW"))
        assertEquals(true, platform.groupDtwins("TRACER_SPARE")["C3D4E5F6_TRACER_SPARE"])
    }
}
