/*
 * Maps each barcode kind to its ZXing format and turns text into a black-and-white bitmap in that
 * format. isSupported runs a 1 × 1 encode only to learn whether the writer accepts the contents.
 * encode builds the bit matrix at the requested size and copies it pixel by pixel, with set bits
 * black and clear bits white.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/**
 * バーコード種別（ZXing の形式）と画像生成
 */
enum class BarcodeType(val format: BarcodeFormat) {
    EAN_8(BarcodeFormat.EAN_8),
    UPC_E(BarcodeFormat.UPC_E),
    EAN_13(BarcodeFormat.EAN_13),
    UPC_A(BarcodeFormat.UPC_A),
    QR_CODE(BarcodeFormat.QR_CODE),
    CODE_39(BarcodeFormat.CODE_39),
    CODE_93(BarcodeFormat.CODE_93),
    CODE_128(BarcodeFormat.CODE_128),
    ITF(BarcodeFormat.ITF),
    PDF_417(BarcodeFormat.PDF_417),
    CODABAR(BarcodeFormat.CODABAR),
    DATA_MATRIX(BarcodeFormat.DATA_MATRIX),
    AZTEC(BarcodeFormat.AZTEC);

    /** この種別で表現できる内容かどうか */
    fun isSupported(contents: String): Boolean =
        try {
            // Any exception from the writer counts as unsupported, and the 1 × 1 matrix is thrown
            // away.
            MultiFormatWriter().encode(contents, format, 1, 1)
            true
        } catch (e: Exception) {
            false
        }

    /** 指定サイズのバーコード画像を生成（黒バー・白背景） */
    fun encode(width: Int, height: Int, contents: String, hints: Map<EncodeHintType, Any>? = null): Bitmap {
        val matrix = MultiFormatWriter().encode(contents, format, width, height, hints)
        // The bitmap takes the matrix's own width and height, not the values that were passed in.
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
