/*
 * Carries the barcodes from one analysis pass along with the image width and height.
 */
package jp.gartador.rakuen.fragment.codescanner

data class ScanResult(
    val barcodes: List<com.google.mlkit.vision.barcode.common.Barcode>,
    val imageWidth: Int,
    val imageHeight: Int
)
