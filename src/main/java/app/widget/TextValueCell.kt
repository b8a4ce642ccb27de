/*
 * Shows a one-line label at the start edge and a second one-line text at the end edge, at a fixed
 * 56 dp height plus one pixel when a divider is drawn. bindTexts fills both and records the
 * divider and shadow flags. onMeasure gives the end text up to half of the free width and the
 * start label the rest, and turns the shadow flag into elevation. The divider is drawn in
 * dispatchDraw.
 */
package app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView
import app.storage.DensityUtil
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

class TextValueCell @JvmOverloads constructor(context: Context, margin: Int = 15) : FrameLayout(context) {
    private val primaryText = TextView(getContext())
    /**
     * Exposes the start label to callers; the end text has no accessor.
     */
    val textView: TextView
        get() = primaryText
    private val secondaryText = TextView(getContext())
    private var dividerPaint: Paint? = null
    private var outlineProvider: ViewOutlineProvider? = null
    private var scrollRatio: Int = 0
    private val dividerOffset = 2.0f
    private var showDivider: Boolean = false
    private var elevated: Boolean = false
    private var scaleWithParent: Boolean = false

    init {
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        primaryText.setLines(1)
        primaryText.setMaxLines(1)
        primaryText.setSingleLine(true)
        primaryText.ellipsize = TextUtils.TruncateAt.END
        primaryText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        primaryText.setTextColor(Color.parseColor("#000000"))
        addView(
            primaryText, LayoutParamsFactory.create(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.START or Gravity.TOP,
                margin.toFloat(), 0f,
                margin.toFloat(), 0f
            )
        )
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        secondaryText.setLines(1)
        secondaryText.setMaxLines(1)
        secondaryText.setSingleLine(true)
        secondaryText.ellipsize = TextUtils.TruncateAt.END
        secondaryText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        secondaryText.setTextColor(Color.parseColor("#000000"))
        addView(
            secondaryText, LayoutParamsFactory.create(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.CENTER_VERTICAL,
                margin.toFloat(), 0f,
                margin.toFloat(), 0f
            )
        )
        if (this.dividerPaint == null) {
            this.dividerPaint = Paint()
            dividerPaint!!.strokeWidth = dividerOffset

        }
        if (this.outlineProvider == null) {
            // The outline begins 10 dp below the top, and its alpha is read as a float from
            // R.dimen.cell_bottom_shadow, so the shadow comes from the lower part of the cell.
            this.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val value = TypedValue()
                    resources.getValue(R.dimen.cell_bottom_shadow, value, true)
                    outline.alpha = value.float

                    outline.setRect(
                        0,
                        DensityUtil.dpToPxCeil(10f),
                        width,
                        height
                    )
                }
            }
        }
    }

    /**
     * The shadow is always off here; bindTexts is the way to turn it on.
     */
    fun setTexts(first: String?, second: String?, drawDivider: Boolean) {
        bindTexts(first, second, drawDivider, false)
    }

    fun bindTexts(first: String?, second: String?, drawDivider: Boolean, graphShadow: Boolean) {
        primaryText.text = first
        secondaryText.text = second
        showDivider = drawDivider
        elevated = graphShadow
        // setWillNotDraw only governs onDraw. The divider is drawn in dispatchDraw, which runs
        // either way.
        setWillNotDraw(!drawDivider)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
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

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (scaleWithParent && parent != null) {
            scrollRatio = (this.top.toFloat() / (parent as View).measuredHeight * 150.0f).toInt()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Ignores the height spec: height is 56 dp plus one pixel for the divider. super.onMeasure
        // is not called, so both children are measured only here.
        setMeasuredDimension(
            width, DensityUtil.dpToPxCeil(56.0f) + if (showDivider) 1 else 0
        )
        val availableWidth = measuredWidth - paddingLeft - paddingRight - DensityUtil.dpToPxCeil(34.0f)
        // The end text may use at most half of the width left after the padding and a 34 dp
        // reserve. Since it is single-line with end ellipsizing, anything longer is cut with an
        // ellipsis.
        val availableSize = availableWidth / 2
        if ((this.secondaryText.visibility == View.VISIBLE)) {
            this.secondaryText.measure(
                MeasureSpec.makeMeasureSpec(availableSize, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        }
        var actualWidth = availableWidth
        if ((this.secondaryText.visibility == View.VISIBLE)) {
            this.secondaryText.measure(
                MeasureSpec.makeMeasureSpec(availableSize, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
            // The start label gets the remainder exactly, less an 8 dp gap. A 360 dp cell without
            // padding leaves 326 dp, and an end text measuring 60 dp leaves the label 258 dp.
            actualWidth = availableWidth - secondaryText.measuredWidth - DensityUtil.dpToPxCeil(0.0f + 8)
        }
        primaryText.measure(
            MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )

        val elevation: Int
        // Applied during measurement, so a change to the shadow flag shows only after the next
        // measure pass.
        if (elevated) {
            this.setOutlineProvider(outlineProvider)
            elevation = DensityUtil.dpToPxCeil(4.0f)
        } else {
            this.setOutlineProvider(null)
            elevation = DensityUtil.dpToPxCeil(0.0f)
        }
        setElevation(elevation.toFloat())
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
    }

    fun setTextColor(color: String) {
        // Colors only the start label. The string goes through Color.parseColor, which throws
        // IllegalArgumentException for a value it cannot parse.
        primaryText?.setTextColor(Color.parseColor(color))
    }
}
