package com.example.aalberts_app

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.Page.pairer
import com.example.aalberts_app.Page.statut_tracer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.Host

class PairingTest : AppTest() {

    private fun pair(asset: String, sn: String): pairer {
        val page = menu<pairer>(startApp(), R.id.pairing)
        page.findViewById<EditText>(R.id.Asset_scanned).setText(asset)
        page.findViewById<EditText>(R.id.Sn_scanned).setText(sn)
        page.findViewById<Button>(R.id.pairing).performClick()
        return page
    }

    private fun pairsAfterwards(page: pairer, asset: String, sn: String) {
        assertTrue(Host.runUntil { successText() != null })
        assertEquals("Creation et appairage effectués.\nAsset : $asset\nTracer : $sn", successText())
        val dtwin = platform.dtwin(asset)!!
        assertEquals(103, dtwin.getJSONArray("bindings").getJSONObject(0).getJSONObject("decoder").getInt("id"))
        assertEquals("ASSET_EXPLOITATION", dtwin.getJSONArray("groups").getJSONObject(0).getString("name"))
        assertTrue(platform.dtwin("${sn}_TRACER_SPARE")!!.getJSONArray("bindings").getJSONObject(0).isNull("decoder"))
        assertEquals(false, platform.groupDtwins("TRACER_SPARE")["${sn}_TRACER_SPARE"])
        assertTrue(Host.runUntil {
            Host.mqtt.notices.any { it.first == "API/pairing" && JSONObject(it.second).optString("asset") == asset }
        })
        assertEquals(sn, JSONObject(Host.mqtt.notices.last { it.first == "API/pairing" }.second).getString("sn"))

        val status = menu<statut_tracer>(page, R.id.statut_tracer)
        status.findViewById<EditText>(R.id.Sn_scanned).setText(sn)
        status.findViewById<Button>(R.id.checkTracer).performClick()
        Host.runUntil { popup()?.contains("apparié") == true }
        assertEquals("Le Tracer est déjà apparié à l'Asset : $asset", popup())
    }

    @Test
    fun pairingCreatesTheAssetBoundToTheTracer() {
        val page = pair("POMPE-NEW", "C3D4E5F6")
        pairsAfterwards(page, "POMPE-NEW", "C3D4E5F6")
    }

    @Test
    fun stepFailingOnceIsRetriedAndThePairingEnds() {
        platform.failNext(1, 502, "POST /v2/applications/YOUR_APP_ID/dtwins")
        val page = pair("POMPE-NEW", "C3D4E5F6")
        pairsAfterwards(page, "POMPE-NEW", "C3D4E5F6")
    }

    @Test
    fun alreadyPairedTracerIsNotPairedAgain() {
        pair("POMPE-NEW", "B2C3D4E5")
        assertTrue(Host.runUntil { popup() != null })
        assertEquals("Le Tracer est déjà appairé à l'Asset : POMPE-01", popup())
        assertNull(platform.dtwin("POMPE-NEW"))
        assertFalse(platform.requests.any { it.startsWith("POST") && it.endsWith("/dtwins") })
    }

    @Test
    fun archivedAssetRefusedLeavesEverythingAsItWas() {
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
