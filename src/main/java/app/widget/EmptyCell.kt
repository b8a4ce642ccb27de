/*
 * Shows a bold label whose color comes from a color string, with an optional divider drawn along
 * the bottom edge. The cell's height follows the label: onMeasure lets the label pick its own
 * height, bounded below by a minimum that starts at 56 dp and is changed through setHeight.
 * bindLabel sets the text and whether the divider is drawn.
 */
package app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.storage.DensityUtil
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

/**
 * textColorKey goes through Color.parseColor, so a string it cannot parse throws
 * IllegalArgumentException during construction. margin1 becomes the label's start and end margin.
 */
class EmptyCell @JvmOverloads constructor(context: Context, textColorKey: String = "#000000", margin1 :Int = 15, margin: Int = 20, height:Int = 20) : FrameLayout(context) {
    val textView: TextView = TextView(getContext())

    private var height = 56
    private var showDivider: Boolean = false

    private var dividerPaint: Paint? = null
    private val dividerOffset = 2.0f

    init {
        val textView = textView
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Reads the field, which is 56 at this point, so the label starts with a 56 dp minimum
        // height.
        textView.minHeight = DensityUtil.dpToPxCeil(this.height.toFloat())

        textView.setTextColor(Color.parseColor(textColorKey))
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.tag = textColorKey
        addView(textView, LayoutParamsFactory.create(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            Gravity.START or Gravity.TOP,
            margin1.toFloat(), 0f,
            margin1.toFloat(), 0f)
        )
        if (this.dividerPaint == null) {
            this.dividerPaint = Paint()
            dividerPaint!!.strokeWidth = dividerOffset
        }
    }

    fun bindLabel(text: String?, drawDivider: Boolean) {
        textView.text = text
        showDivider = drawDivider
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Runs after the children are drawn, so the line lies over the label on the bottom pixel
        // row, from 15 dp in to the full width. A ViewGroup gets dispatchDraw even when it skips
        // its own onDraw, so no setWillNotDraw call is needed.
        if (showDivider && dividerPaint != null) {
            this.dividerPaint!!.color = Color.parseColor("#f0f0f0")
            canvas.drawLine(
                DensityUtil.dpToPxCeil(15.0f).toFloat(),
                (measuredHeight - 1).toFloat(),
                (measuredWidth + 0).toFloat(),
                (measuredHeight - 1).toFloat(),
                this.dividerPaint!!
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height constraint is dropped. Children get the exact parent width and an
        // unspecified height, so the cell is as tall as the label needs and never shorter than its
        // minHeight.
        val childWidthMeasureSpec =
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    fun setHeight(height: Int) {
        this.height = height
        // Subtracts the label's top margin from the converted height. With a top margin of 0, a
        // call with 48 gives a 48 dp minimum.
        val minHeight = DensityUtil.dpToPxCeil(height.toFloat())
        val params = textView.layoutParams as FrameLayout.LayoutParams
        val mTop = params.topMargin
        textView.minHeight = minHeight - mTop
    }
}
