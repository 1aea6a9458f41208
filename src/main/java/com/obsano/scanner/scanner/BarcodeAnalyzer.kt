/*
 * Feeds camera frames to an ML Kit barcode scanner and passes the first readable code's text,
 * normalized by BarcodeNormalize, to onBarcode. Each frame is converted with its rotation, and the
 * completion listener closes it on success or failure.
 */
package com.obsano.scanner.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeAnalyzer(
    private val onBarcode: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient()

    @androidx.camera.core.ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val media = imageProxy.image
        // A frame without a media image still has to be closed, or the camera stops delivering
        // frames.
        if (media == null) {
            imageProxy.close()
            return
        }
        val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
        scanner.process(input)
            .addOnSuccessListener { codes ->
                val first =
                    codes.firstOrNull { !it.rawValue.isNullOrBlank() || !it.displayValue.isNullOrBlank() }
                        ?: return@addOnSuccessListener
                val text = barcodeTextForLookup(first) ?: return@addOnSuccessListener
                onBarcode(text)
            }
            .addOnCompleteListener {
                imageProxy.close()
            }
    }

    companion object {
        /**
         * Prefers the trimmed [Barcode.getDisplayValue], falling back to the trimmed
         * [Barcode.getRawValue], and normalizes the result. Returns null if both are empty.
         */
        internal fun barcodeTextForLookup(barcode: Barcode): String? {
            val display = barcode.displayValue?.trim()?.takeIf { it.isNotEmpty() }
            val raw = barcode.rawValue?.trim()?.takeIf { it.isNotEmpty() }
            // Display text wins over raw text; e.g. display "  " and raw " 123 " yield "123".
            val text = display ?: raw ?: return null
            return BarcodeNormalize.normalizeScannedCode(text)
        }
    }
}
