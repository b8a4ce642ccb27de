/*
 * Draws a round radio button in code: a ring in one of two colours and, when checked, a filled
 * centre dot in the checked colour. Nothing here toggles the state on touch; callers set it with
 * setCheckedState.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.storage.DensityUtil

/**
 * A round radio button drawn in code: a ring, with a filled dot when checked. Colours are
 * "#RRGGBB" strings.
 */
class RadioButton(context: Context) : View(context) {
    private var checked = false
    /**
     * 0 means no size has been set, and onDraw then uses the smaller of width and height.
     */
    private var sizePx = 0
    private var backgroundColor = Color.GRAY
    private var checkedColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The size the button is drawn at, in px. */
    fun setSize(px: Int) {
        sizePx = px
        invalidate()
    }

    fun isChecked(): Boolean = checked

    /**
     * animated has no effect here: the state changes and the view simply redraws.
     */
    fun setCheckedState(value: Boolean, animated: Boolean) {
        checked = value
        invalidate()
    }

    fun setStateLabels(background: String, checked: String) {
        backgroundColor = Color.parseColor(background)
        checkedColor = Color.parseColor(checked)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The drawing is anchored at the top-left. For example, with size 48 px and a 2 dp stroke
        // of 6 px (density 3), the ring is centred at (24, 24) with radius 21, and the dot's
        // radius is 12.
        val size = (if (sizePx > 0) sizePx else minOf(width, height)).toFloat()
        val stroke = DensityUtil.dpToPxCeil(2f).toFloat()
        val c = size / 2
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        // The ring switches to the checked colour as well, not only the dot.
        paint.color = if (checked) checkedColor else backgroundColor
        canvas.drawCircle(c, c, c - stroke / 2, paint)
        if (checked) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(c, c, c / 2, paint)
        }
    }
}
