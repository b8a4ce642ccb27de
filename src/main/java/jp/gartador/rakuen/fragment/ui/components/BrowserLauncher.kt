/*
 * Draws a span's text as a rounded, coloured badge inline with the surrounding text. getSize
 * reserves the label's measured width plus one text size of padding. draw fills a rounded
 * rectangle of that width over the line's full top-to-bottom height, then writes the label half a
 * text size in.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan

/**
 * A label drawn as a rounded badge after a cell's text: the span's text in textColor on a
 * background of backgroundColor.
 */
class BrowserLauncher(
    private val label: CharSequence,
    private val textColor: Int,
    private val backgroundColor: Int
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (paint.measureText(label, 0, label.length) + paint.textSize).toInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = getSize(paint, text, start, end, null).toFloat()
        val color = paint.color
        paint.color = backgroundColor
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), paint.textSize / 2, paint.textSize / 2, paint)
        paint.color = textColor
        canvas.drawText(label, 0, label.length, x + paint.textSize / 2, y.toFloat(), paint)
        // The paint is shared with the rest of the text, so its original colour is put back.
        paint.color = color
    }
}
