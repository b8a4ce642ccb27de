/*
 * Draws a square check box from a checked flag and three colours, and redraws whenever either
 * changes. onDraw works in the smaller of width and height, so the box stays square and sits at
 * the top-left of a view that is not square. Nothing here toggles the state on touch; callers set
 * it with setChecked.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import app.storage.DensityUtil

/**
 * A square check box drawn in code: an outlined box when unchecked, a filled box with a check
 * mark when checked. Colours are "#RRGGBB" strings.
 */
class CheckBoxSquare(context: Context) : View(context) {
    private var checked = false
    private var uncheckedColor = Color.GRAY
    private var checkedColor = Color.BLACK
    private var checkColor = Color.WHITE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val path = Path()

    /**
     * Each string goes through Color.parseColor, which throws IllegalArgumentException on a string
     * it cannot read, and colours assigned before the failing one are kept.
     */
    fun setStateLabels(unchecked: String, checked: String, check: String) {
        uncheckedColor = Color.parseColor(unchecked)
        checkedColor = Color.parseColor(checked)
        checkColor = Color.parseColor(check)
        invalidate()
    }

    fun isChecked(): Boolean = checked

    /**
     * animated has no effect here: the state changes at once and the view redraws.
     */
    fun setChecked(checked: Boolean, animated: Boolean) {
        this.checked = checked
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The box is inset by half the stroke so that the 2 dp line, which is centred on the rect
        // edge, stays inside the view, and the corner radius equals the stroke width.
        val stroke = DensityUtil.dpToPxCeil(2f).toFloat()
        val size = minOf(width, height).toFloat()
        rect.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2)
        paint.strokeWidth = stroke
        if (checked) {
            paint.style = Paint.Style.FILL
            paint.color = checkedColor
            canvas.drawRoundRect(rect, stroke, stroke, paint)
            paint.style = Paint.Style.STROKE
            paint.color = checkColor
            path.reset()
            // The tick is laid out as fractions of size. For a 40 px box it runs from (10, 20)
            // down to (17.2, 27.2) and then up to (30, 12.8).
            path.moveTo(size * 0.25f, size * 0.5f)
            path.lineTo(size * 0.43f, size * 0.68f)
            path.lineTo(size * 0.75f, size * 0.32f)
            canvas.drawPath(path, paint)
        } else {
            paint.style = Paint.Style.STROKE
            paint.color = uncheckedColor
            canvas.drawRoundRect(rect, stroke, stroke, paint)
        }
    }
}
