/*
 * Marks barcodes over a camera preview and checks whether one sits in the middle of the view.
 * setScanResult turns the image size into scale factors for the view's size, stores the barcodes
 * and asks for a redraw. onDraw and isCodeCentered both map each barcode's bounding box into view
 * coordinates through those same factors. onDraw paints a red dot at each box centre only while
 * drawBoundingBoxes is true.
 */
package jp.gartador.rakuen.fragment.codescanner

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode

class BarcodeOverlay(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = -1
) : View(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    private val overlayPaint: Paint

    /**
     * setScanResult writes these and the other methods read them; until the first result the scale
     * is 1, so boxes are used as they are.
     */
    private var barcodes = emptyList<Barcode>()
    private var scaleX = 1f
    private var scaleY = 1f
    private var drawBoundingBoxes = false

    init {
        overlayPaint = Paint()
        overlayPaint.style = Paint.Style.FILL
        overlayPaint.color = Color.RED
        overlayPaint.isAntiAlias = true
        barcodes = emptyList()

    }

    /**
     * Needs a laid-out view, because width and height are 0 before layout. Example in portrait: a
     * 1080x1920 view and a 640x480 image give scaleX = 1080/480 = 2.25 and scaleY = 1920/640 = 3.
     */
    fun setScanResult(scanResult: ScanResult) {
        // In portrait the image height is matched to the view width and the image width to the
        // view height.
        if (isPortrait()) {
            scaleX = width / scanResult.imageHeight.toFloat()
            scaleY = height / scanResult.imageWidth.toFloat()
        } else {
            scaleX = width / scanResult.imageWidth.toFloat()
            scaleY = height / scanResult.imageHeight.toFloat()
        }
        barcodes = scanResult.barcodes
        invalidate()
    }

    /**
     * Only the first barcode that has a bounding box decides the result, and only its x is tested;
     * an empty list gives false.
     */
    fun isCodeCentered(): Boolean {
        for (barcode in barcodes) {
            barcode.boundingBox?.let { boundingBox ->
                val scaled = scaleRect(boundingBox)
                val center = PointF(
                    scaled.left + scaled.width() / 2,
                    scaled.top + scaled.height() / 2
                )
                return isXWithin(getScanArea(), center)
            }
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!drawBoundingBoxes) {
            return
        }
        for (barcode in barcodes) {
            barcode.boundingBox?.let { boundingBox ->
                val scaled = scaleRect(boundingBox)
                canvas.drawCircle(
                    scaled.left + scaled.width() / 2,
                    scaled.top + scaled.height() / 2,
                    16f,
                    overlayPaint
                )
            }
        }
    }

    private fun scaleX(value: Float) = scaleX * value
    private fun scaleY(value: Float) = scaleY * value

    private fun scaleRect(rect: Rect) = RectF(
        scaleX(rect.left.toFloat()), scaleY(rect.top.toFloat()),
        scaleX(rect.right.toFloat()), scaleY(rect.bottom.toFloat())
    )

    /**
     * Uses strict bounds, so a point exactly on an edge is outside.
     */
    private fun isXWithin(rect: RectF, point: PointF) = rect.left < point.x &&
            point.x < rect.right

    private fun isPortrait() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun getScanArea(): RectF {
        // Uses integer division; a width of 1080 gives a strip from x 530 to 550, running from y
        // 20 to height minus 20.
        val centerX = width / 2
        val centerY = height / 2
        val verticalOffset = 20
        val horizontalOffset = 10

        // Narrow vertical strip around the horizontal center of the view.
        return RectF(
            centerX.toFloat() - horizontalOffset,
            verticalOffset.toFloat(),
            centerX.toFloat() + horizontalOffset,
            height.toFloat() - verticalOffset
        )
    }
}
