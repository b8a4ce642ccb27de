package jp.gartador.rakuen.fragment.codescanner

/**
 * Detected barcodes for one analysed frame, with that frame's width and height.
 */
data class ScanResult(
    val barcodes: List<f5.a_2>,
    val imageWidth: Int,
    val imageHeight: Int
)
