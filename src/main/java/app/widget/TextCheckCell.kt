/*
 * Shows a one-line label with a switch at the end edge. The switch is made non-clickable, and its
 * checked state is set through setChecked or bindLabel and read through isChecked. onMeasure fixes
 * the height to the height field in dp, 56 by default, plus one pixel when the divider is on, and
 * turns the shadow flag into elevation. The divider is drawn in onDraw, in a color that
 * setDividerColor can change.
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.storage.DensityUtil
import com.google.android.material.switchmaterial.SwitchMaterial
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

class TextCheckCell @JvmOverloads constructor(context: Context, margin: Int = 15) : FrameLayout(context) {
    private val textView: TextView = TextView(context)
    private val toggle: SwitchMaterial = SwitchMaterial(context)
    private var height = 56

    private var dividerPaint: Paint? = null
    private val dividerOffset = 2.0f
    private var showDivider: Boolean = false
    private var outlineProvider: ViewOutlineProvider? = null
    private var elevated = false
    private var lastTouchX = 0f
    private var dividerColor = "#f0f0f0"

    init {
        val textView = textView
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        textView.setLines(1)
        textView.maxLines = 1
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textView.setTextColor(Color.parseColor("#000000"))
        addView(
            textView, LayoutParamsFactory.create(
                LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START or Gravity.TOP,
                margin.toFloat(), 0f,
                margin.toFloat(), 0f
            )
        )

        // Turns off the Material theme tints so that the two selector color lists below decide the
        // thumb and track colors.
        toggle.setUseMaterialThemeColors(false)
        toggle.setThumbTintList(ContextCompat.getColorStateList(context, R.color.selector_checkbox_custom_thumb))
        toggle.setTrackTintList(ContextCompat.getColorStateList(context, R.color.selector_checkbox_custom_track))

        addView(
            toggle, LayoutParamsFactory.create(
                37, 20,
                Gravity.END or Gravity.CENTER_VERTICAL,
                margin.toFloat(), 0f,
                margin.toFloat(), 0f
            )
        )
        toggle.isClickable = false
        if (this.dividerPaint == null) {
            this.dividerPaint = Paint()
            dividerPaint!!.strokeWidth = dividerOffset
        }

        if (this.outlineProvider == null) {
            this.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    val value = TypedValue()
                    resources.getValue(R.dimen.cell_bottom_shadow, value, true)
                    outline.alpha = value.float
                    outline.setRect(
                        0,
                        DensityUtil.dpToPxCeil(10f),
                        width,
                        getHeight()
                    )
                }
            }
        }
        // Lets children such as the switch draw outside their own bounds instead of being clipped.
        clipChildren = false
    }

    val isChecked: Boolean
        get() = toggle.isChecked

    fun setLabel(text: String, checked: Boolean, divider: Boolean) {
        bindLabel(text, checked, divider, false)
    }

    /**
     * On every call, resets the label to full height with no top margin, undoing any earlier
     * change to its layout params. FrameLayout skips onDraw by default, so the
     * setWillNotDraw(false) call made when divider is true is what lets onDraw draw the divider.
     */
    fun bindLabel(text: String, checked: Boolean, divider: Boolean, graphShadow: Boolean) {
        textView.text = text
        toggle.isChecked = checked
        showDivider = divider
        this.elevated = graphShadow
        val lp = textView.layoutParams as LayoutParams
        lp.height = LayoutParams.MATCH_PARENT
        lp.topMargin = 0
        textView.layoutParams = lp
        setWillNotDraw(!divider)
    }

    override fun onDraw(canvas: Canvas) {
        if (showDivider && dividerPaint != null) {
            // The string is parsed on each draw, so a color from setDividerColor that
            // Color.parseColor rejects throws here, not when it is set.
            this.dividerPaint!!.color = Color.parseColor(dividerColor)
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
        val childWidthMeasureSpec =
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        // Both specs are exact, so only the height field decides the cell's height: 56 gives 56
        // dp, plus one pixel for the divider row.
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            DensityUtil.dpToPxCeil(height.toFloat()) + if (showDivider) 1 else 0,
            MeasureSpec.EXACTLY
        )
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec)
        val elevation: Int
        // As in the other cells, elevation and the outline change only during measurement.
        if (elevated) {
            this.setOutlineProvider(outlineProvider)
            elevation = DensityUtil.dpToPxCeil(4.0f)
        } else {
            this.setOutlineProvider(null)
            elevation = DensityUtil.dpToPxCeil(0.0f)
        }
        setElevation(elevation.toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        lastTouchX = event.x
        return super.onTouchEvent(event)
    }

    fun setChecked(checked: Boolean) {
        toggle.isChecked = checked
    }

    /**
     * Does not invalidate the view, so the new color appears on the next draw.
     */
    fun setDividerColor(color: String) {
        dividerColor = color
    }

    /**
     * Only stores the value. It takes effect at the next measure pass, and this method does not
     * request one.
     */
    fun setHeight(height: Int) {
        this.height = height
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
    }
}
