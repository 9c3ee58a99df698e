package com.example.aalberts_app.Page

import android.Manifest
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.example.aalberts_app.Helper.helper
import com.example.aalberts_app.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Page de scan : chaque image de la caméra est lue comme un QR code. Le premier texte trouvé va
 * dans helper.scanned_device (scan_sn) ou helper.scanned_asset (scan_asset), puis la page se ferme.
 */
class qrScan : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private var torchOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_layout)

        findViewById<SurfaceView>(R.id.cameraPreview).holder.addCallback(this)

        val torch = findViewById<ImageButton>(R.id.torch)
        torch.setOnClickListener {
            val cam = camera ?: return@setOnClickListener
            val params = cam.parameters
            // La lampe n'est utilisée que si la caméra propose le mode torche
            if (params.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
                torchOn = !torchOn
                params.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                cam.parameters = params
                torch.setImageResource(if (torchOn) R.drawable.ic_torch_on else R.drawable.ic_torch_off)
            }
        }
        findViewById<ImageButton>(R.id.zoomPlus).setOnClickListener { zoom(1) }
        findViewById<ImageButton>(R.id.zoomMoins).setOnClickListener { zoom(-1) }
        findViewById<ImageButton>(R.id.scanback).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // La caméra ne s'ouvre qu'avec la permission CAMERA (demandée par helper.askPerm)
        if (camera == null && helper.hasPermissions(arrayOf(Manifest.permission.CAMERA))) {
            camera = Camera.open().apply {
                setPreviewCallback(this@qrScan)
                startPreview()
            }
        }
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        torchOn = false
        super.onPause()
    }

    // Le zoom reste entre 0 et le maximum de la caméra
    private fun zoom(step: Int) {
        val cam = camera ?: return
        val params = cam.parameters
        if (params.isZoomSupported) {
            params.zoom = (params.zoom + step).coerceIn(0, params.maxZoom)
            cam.parameters = params
        }
    }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        val size = cam.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // Pas de QR code lisible dans cette image : on attend la suivante
            return
        }
        if (helper.scan_sn) {
            helper.scanned_device = text.uppercase()
        } else if (helper.scan_asset) {
            helper.scanned_asset = text
        }
        cam.setPreviewCallback(null)
        finish()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
