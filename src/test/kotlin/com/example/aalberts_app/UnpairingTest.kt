/*
 * Runs the asset and tracer unpairing screens against the platform and MQTT stubs and checks what
 * ends up stored. After a success, the asset's slot is emptied and the asset is left only in
 * ASSET_ARCHIVES. The tracer's spare dtwin is bound to decoder 102 and visible in TRACER_SPARE, an
 * API/unpairing notice carries the serial, and the status screen calls the tracer free. Other
 * tests inject failures by request prefix or alter the seed through reseed, then check what is
 * stored after the error.
 */
package com.example.aalberts_app

import android.widget.Button
import android.widget.EditText
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.desappairerAsset
import com.example.aalberts_app.Page.desappairerTracer
import com.example.aalberts_app.Page.statut_tracer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.Host

class UnpairingTest : AppTest() {

    /**
     * Returns right after the press without waiting, and each caller waits for the outcome it
     * expects.
     */
    private fun unpairAsset(asset: String): desappairerAsset {
        val page = menu<desappairerAsset>(startApp(), R.id.unpairingAsset)
        page.findViewById<EditText>(R.id.Asset_scanned).setText(asset)
        page.findViewById<Button>(R.id.unpairingAsset).performClick()
        return page
    }

    private fun unpairedAndArchived(page: android.app.Activity) {
        // Allows up to 60 s of real time, not runUntil's default 20, for the whole chain of reads
        // and writes, retries included, to end in successText().
        assertTrue(Host.runUntil(60) { successText() != null })
        val asset = platform.dtwin("POMPE-01")!!
        assertTrue(asset.getJSONArray("bindings").getJSONObject(0).isNull("decoder"))
        assertEquals(listOf("ASSET_ARCHIVES"), (0 until asset.getJSONArray("groups").length())
            .map { asset.getJSONArray("groups").getJSONObject(it).getString("name") })
        val spare = platform.dtwin("B2C3D4E5_TRACER_SPARE")!!
        assertEquals(102, spare.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
        assertEquals(true, platform.groupDtwins("TRACER_SPARE")["B2C3D4E5_TRACER_SPARE"])
        assertTrue(Host.runUntil {
            // The MQTT stub keeps every JSON notice it receives. This waits for one on
            // API/unpairing whose sn is the freed tracer.
            Host.mqtt.notices.any { it.first == "API/unpairing" && JSONObject(it.second).optString("sn") == "B2C3D4E5" }
        })

        // Last, the status screen must report the freed serial as not paired.
        val status = menu<statut_tracer>(page, R.id.statut_tracer)
        status.findViewById<EditText>(R.id.Sn_scanned).setText("B2C3D4E5")
        status.findViewById<Button>(R.id.checkTracer).performClick()
        Host.runUntil { popup() != null }
        assertEquals("Le Tracer est disponible (non apparié)", popup())
    }

    @Test
    fun unpairingAnAssetArchivesItAndFreesItsTracer() {
        val page = unpairAsset("POMPE-01")
        unpairedAndArchived(page)
        assertEquals("Désappairage et archivage effectués.\nAsset : POMPE-01", successText())
    }

    @Test
    fun unpairingATracerUnpairsItsAsset() {
        val page = menu<desappairerTracer>(startApp(), R.id.unpairingTracer)
        page.findViewById<EditText>(R.id.Sn_scanned).setText("B2C3D4E5")
        page.findViewById<Button>(R.id.unpairingTracer).performClick()
        unpairedAndArchived(page)
        assertEquals("Désappairage et archivage effectués.\nAsset : POMPE-01", successText())
    }

    @Test
    fun everyStepFailingOnceIsRetriedAndTheUnpairingEnds() {
        // one answer that is not JSON (200) or one dropped connection (0) at each step after the asset check
        val app = "/v2/applications/YOUR_APP_ID"
        // With skip = 1, the first matching request, the asset check's list read, goes through and
        // the next one fails. Prefixes for a single dtwin or group are longer than this one, so
        // the stub applies theirs to those paths while their counts last.
        platform.failNext(1, 200, "GET $app/dtwins", skip = 1) // the asset check reads the list first
        for (dtwin in listOf(2001, 1002)) {
            platform.failNext(1, 200, "GET $app/dtwins/$dtwin")
            // Count 2 with status 0 gives the app one I/O error, because the JDK client sends a
            // request once more when the connection closes unanswered.
            platform.failNext(2, 0, "PUT $app/dtwins/$dtwin")
        }
        for (group in listOf(10, 20, 30)) {
            platform.failNext(1, 200, "GET $app/groups/$group")
            platform.failNext(2, 0, "PUT $app/groups/$group")
        }
        unpairedAndArchived(unpairAsset("POMPE-01"))
    }

    @Test
    fun unknownOrArchivedAssetIsNotUnpaired() {
        val page = unpairAsset("POMPE-99")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("L'Asset n'existe pas.", popup())

        newestDialog().dismiss()
        page.findViewById<EditText>(R.id.Asset_scanned).setText("POMPE-OLD")
        page.findViewById<Button>(R.id.unpairingAsset).performClick()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("L'Asset est déjà archivé.", popup())
        // Neither the unknown asset nor the archived one led to any PUT.
        assertFalse(platform.requests.any { it.startsWith("PUT") })
    }

    @Test
    fun tracerNotInTheListOrCutShortIsNotUnpaired() {
        val page = menu<desappairerTracer>(startApp(), R.id.unpairingTracer)
        page.findViewById<EditText>(R.id.Sn_scanned).setText("0000FFFF")
        val before = platform.requests.size
        page.findViewById<Button>(R.id.unpairingTracer).performClick()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le Device : 0000FFFF n'est pas dans la liste", popup())
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))

        newestDialog().dismiss()
        page.findViewById<EditText>(R.id.Sn_scanned).setText("B2C3D4E5")
        // The full serial is typed, then cut to six characters. Since requests.size is still its
        // value from before the first press, neither the unknown serial's press nor the shortened
        // one's reached the platform.
        page.findViewById<EditText>(R.id.Sn_scanned).setText("B2C3D4")
        page.findViewById<Button>(R.id.unpairingTracer).performClick()
        assertTrue(Host.runUntil { popup() != null })
        assertEquals(before, platform.requests.size)
    }

    @Test
    fun tracerWithoutItsSpareIsNotBoundBackToTheAsset() {
        // Renaming the spare leaves no dtwin named B2C3D4E5_TRACER_SPARE. The unpairing then ends
        // with unpairingError true and no success text, and the asset's slot is found empty
        // afterwards.
        reseed { it.getJSONArray("dtwins").named("B2C3D4E5_TRACER_SPARE").put("name", "SPARE-B2C3D4E5") }
        unpairAsset("POMPE-01")
        assertTrue(Host.runUntil { helper.unpairingError.value == true })
        // Pumps a full 2 s with an always-false condition, so a late success would have time to
        // show.
        Host.runUntil(seconds = 2) { false }
        assertNull(successText())
        assertTrue(platform.dtwin("POMPE-01")!!.getJSONArray("bindings").getJSONObject(0).isNull("decoder"))
    }

    @Test
    fun groupWithoutItsAssetBindingIsNotChanged() {
        // Renames the binding of ASSET_EXPLOITATION. After the error, POMPE-01 is still in that
        // group and not in ASSET_ARCHIVES.
        reseed { it.getJSONArray("groups").named("ASSET_EXPLOITATION").getJSONArray("bindings").getJSONObject(0).put("name", "Assets") }
        unpairAsset("POMPE-01")
        assertTrue(Host.runUntil { helper.unpairingError.value == true })
        Host.runUntil(seconds = 2) { false }
        assertNull(successText())
        assertEquals(false, platform.groupDtwins("ASSET_ARCHIVES").containsKey("POMPE-01"))
        assertEquals(true, platform.groupDtwins("ASSET_EXPLOITATION").containsKey("POMPE-01"))
    }

    @Test
    fun stepFailingThreeTimesStopsTheUnpairing() {
        // The first three PUTs on dtwins answer 500. The asset's slot still holding decoder 102
        // afterwards shows that its unbinding was never stored.
        platform.failNext(3, 500, "PUT /v2/applications/YOUR_APP_ID/dtwins")
        val page = unpairAsset("POMPE-01")
        assertTrue(Host.runUntil { helper.unpairingError.value == true })
        Host.runUntil { page.supportFragmentManager.findFragmentByTag("loading") == null }
        assertNull(page.supportFragmentManager.findFragmentByTag("loading"))
        assertEquals("Une erreur est survenue, veuillez réessayer", ShadowToast.getTextOfLatestToast())
        assertEquals(102, platform.dtwin("POMPE-01")!!.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
    }
}
