/*
 * Feeds each CameraX frame to an ML Kit barcode scanner limited to the given formats. Successful
 * scans reach onResult with the frame's width and height. The frame is closed when processing
 * completes, on success or failure, so CameraX can deliver the next one.
 */
package jp.gartador.rakuen.fragment.codescanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Scans each camera frame for barcodes of the given ML Kit formats and reports every frame's
 * result (possibly empty) with the frame size, on the main thread.
 */
class BarcodeAnalyzer(
    formats: List<Int>,
    private val onResult: (ScanResult) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * An empty formats list passes 0 alone as the format.
     */
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(formats.firstOrNull() ?: 0, *formats.drop(1).toIntArray())
            .build()
    )

    override fun analyze(image: ImageProxy) {
        // The size is read before the asynchronous scan, while the frame is still open.
        val width = image.width
        val height = image.height
        scanner.process(InputImage.fromBitmap(image.toBitmap(), 0))
            .addOnSuccessListener { barcodes -> onResult(ScanResult(barcodes, width, height)) }
            .addOnCompleteListener { image.close() }
    }
}
