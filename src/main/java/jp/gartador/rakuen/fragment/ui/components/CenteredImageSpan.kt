/*
 * Centres an image span vertically on the text. getSize widens the line metrics around the text's
 * middle to fit the image, and draw shifts the canvas so the image is painted over that middle.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * 画像の中央がテキストの中央に揃うImageSpan
 *
 * このSpanは画像をテキスト行の中央に揃えます。
 */
class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val drawable = drawable
        canvas.save()

        // テキストの中央位置を計算
        val fontMetrics = paint.fontMetricsInt
        // y is the baseline. Example: ascent -20, descent 5 and an image 16 tall give y + 5 - 12 -
        // 8 = y - 15, so the image covers y-15 to y+1.
        val transY = y + fontMetrics.descent - (fontMetrics.descent - fontMetrics.ascent) / 2 - (drawable.bounds.bottom - drawable.bounds.top) / 2

        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val drawable = drawable
        val rect = drawable.bounds

        if (fm != null) {
            // 行の中央に配置するため、ascent/descentを設定
            val fontMetrics = paint.fontMetricsInt
            val textCenter = fontMetrics.ascent + (fontMetrics.descent - fontMetrics.ascent) / 2
            val drawableHeight = rect.bottom - rect.top
            // With the same numbers the centre is -20 + 12 = -8, so top and ascent become -16 and
            // descent and bottom become 0.
            fm.top = textCenter - drawableHeight / 2
            fm.ascent = fm.top
            fm.descent = textCenter + drawableHeight / 2
            fm.bottom = fm.descent
        }

        return rect.right
    }
}
