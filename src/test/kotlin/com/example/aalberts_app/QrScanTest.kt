/*
 * Tests the qrScan page through Robolectric's camera shadow. A synthetic NV21 frame is handed to
 * the preview callback. The test then checks whether the page finishes, and what the calling
 * status page shows once it resumes. It also drives the torch and zoom buttons against camera
 * parameters it sets itself, and checks that no camera opens without the CAMERA permission. The
 * camera field is private, so it is read by reflection.
 */
package com.example.aalberts_app

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.widget.EditText
import android.widget.ImageButton
import androidx.test.platform.app.InstrumentationRegistry
import com.example.aalberts_app.Page.qrScan
import com.example.aalberts_app.Page.statut_asset
import com.example.aalberts_app.Page.statut_tracer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class QrScanTest : AppTest() {

    /** A 640x480 NV21 preview frame, white, with [text] as a QR code in its middle (none if null). */
    private fun frame(text: String?): ByteArray {
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane, so
        // 640*480*3/2 = 460800 bytes. Filling with 0xFF makes the luminance white, and only the
        // luminance plane is read by the decoder.
        val frame = ByteArray(640 * 480 * 3 / 2) { 0xFF.toByte() }
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) } ?: return frame
        // Dark modules are zeroed in the luminance plane only. The offset of 170 and 90 centres
        // the 300x300 code, since 170+300+170 = 640 and 90+300+90 = 480.
        for (y in 0 until 300) for (x in 0 until 300) if (code[x, y]) frame[(y + 90) * 640 + x + 170] = 0
        return frame
    }

    private fun scan(page: Activity, button: Int, text: String?): qrScan {
        page.findViewById<ImageButton>(button).performClick()
        val scan = next<qrScan>(page)
        // The callback runs the page's onPreviewFrame, which needs the camera opened in onResume,
        // hence the non-null assertion.
        shadowOf(camera(scan)!!).invokePreviewCallback(frame(text))
        return scan
    }

    private fun camera(scan: qrScan) = ReflectionHelpers.getField<Camera?>(scan, "camera")

    /**
     * Pausing and resuming the calling page mimics returning from the scanner. The field is
     * checked only after this resume.
     */
    private fun comeBack(page: Activity) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(page)
        callActivityOnResume(page)
    }

    @Test
    fun scannedCodesFillTheCallingPagesField() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val tracer = menu<statut_tracer>(startApp(), R.id.statut_tracer)
        assertTrue(scan(tracer, R.id.camera_button, "a1b2c3d4").isFinishing)
        comeBack(tracer)
        // qrScan upper-cases a scanned serial, so "a1b2c3d4" comes back as "A1B2C3D4". Asset text
        // is kept as read.
        assertEquals("A1B2C3D4", tracer.findViewById<EditText>(R.id.Sn_scanned).text.toString())

        val asset = menu<statut_asset>(tracer, R.id.statut_asset)
        assertTrue(scan(asset, R.id.camera_button, "POMPE-01").isFinishing)
        comeBack(asset)
        assertEquals("POMPE-01", asset.findViewById<EditText>(R.id.Asset_scanned).text.toString())
    }

    @Test
    fun frameWithoutCodeKeepsScanningAndTorchAndZoomDriveTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scan = scan(menu<statut_tracer>(startApp(), R.id.statut_tracer), R.id.camera_button, null)
        assertFalse(scan.isFinishing)

        val camera = camera(scan)!!
        // Gives the camera a torch mode and a zoom range of 0 to 2. Three zoomPlus clicks are
        // therefore clamped at 2, and one zoomMoins brings the zoom to 1.
        camera.parameters.unflatten("flash-mode-values=off,torch;zoom-supported=true;max-zoom=2;zoom=0")
        scan.findViewById<ImageButton>(R.id.torch).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals(R.drawable.ic_torch_on, shadowOf(scan.findViewById<ImageButton>(R.id.torch).drawable).createdFromResId)
        scan.findViewById<ImageButton>(R.id.torch).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)

        repeat(3) { scan.findViewById<ImageButton>(R.id.zoomPlus).performClick() }
        assertEquals(2, camera.parameters.zoom)
        scan.findViewById<ImageButton>(R.id.zoomMoins).performClick()
        assertEquals(1, camera.parameters.zoom)

        scan.findViewById<ImageButton>(R.id.scanback).performClick()
        assertTrue(scan.isFinishing)
    }

    @Test
    fun cameraStaysClosedWithoutPermission() {
        // No permission is granted in this test, so onResume leaves the camera field null.
        val page = menu<statut_tracer>(startApp(), R.id.statut_tracer)
        page.findViewById<ImageButton>(R.id.camera_button).performClick()
        assertNull(camera(next(page)))
    }
}
