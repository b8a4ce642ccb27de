/*
 * Shows a one-line label with an arrow icon at the end edge, at a fixed 56 dp height plus one
 * pixel when a divider is drawn. The label can be filled in three ways: plain text, text followed
 * by a BrowserLauncher span, or a title with a colored value. Each of these setters makes the
 * arrow visible and records the divider and shadow flags. onMeasure sizes both children itself,
 * narrowing the label to leave room for the arrow, and turns the shadow flag into elevation with a
 * custom outline; dispatchDraw draws the divider.
 */
package app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.storage.DensityUtil
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.BrowserLauncher
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

class TextArrowCell @JvmOverloads constructor(context: Context, margin:Int = 15) : FrameLayout(context) {
    val textView: TextView
    private val arrowView: ImageView
    private var dividerPaint: Paint? = null
    private var outlineProvider: ViewOutlineProvider? = null
    private var scrollRatio: Int = 0
    private val dividerOffset = 2.0f
    private var showDivider: Boolean = false
    private var elevated: Boolean = false
    private var scaleWithParent: Boolean = false

    init {
        textView = TextView(getContext())
        val textView = textView
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
        textView.setLines(1)
        textView.setMaxLines(1)
        textView.setSingleLine(true)
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textView.setTextColor(Color.parseColor("#000000"))
        addView(textView, LayoutParamsFactory.create(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            Gravity.START or Gravity.TOP,
            margin.toFloat(), 0f,
            margin.toFloat(), 0f)
        )
        arrowView = ImageView(getContext())
        val arrowView = arrowView
        arrowView.scaleType = ImageView.ScaleType.CENTER
        // While INVISIBLE the arrow is skipped by onMeasure, so the label keeps the full width
        // until a setter shows it.
        arrowView.visibility = View.INVISIBLE
        arrowView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.arrow2, null))

        addView(arrowView, LayoutParamsFactory.create(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL,
            margin.toFloat(), 0f, margin.toFloat(), 0f
        ))
        if (this.dividerPaint == null) {
            this.dividerPaint = Paint()
            dividerPaint!!.strokeWidth = dividerOffset

        }
        if (this.outlineProvider == null) {
            // The outline starts 10 dp below the top, so only the lower part of the cell casts the
            // elevation shadow. Its alpha is read from R.dimen.cell_bottom_shadow through
            // TypedValue.float, so that resource must hold a float value.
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

    fun setSpannedText(
        text: CharSequence,
        spanText: CharSequence,
        arg1: Int,
        arg2: Int,
        drawDivider: Boolean,
        graphShadow: Boolean
    ) {
        // Builds text, then two spaces, then spanText with a BrowserLauncher span over all of
        // spanText. For text Terms and spanText View, the span covers indices 7 to 11. arg1 and
        // arg2 are only passed on to BrowserLauncher.
        val builder: SpannableStringBuilder = SpannableStringBuilder(text)
        builder.append("  ")
        val span: SpannableString = SpannableString(spanText)
        span.setSpan(
            BrowserLauncher(spanText, arg1, arg2),
            0, span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        builder.append(span)
        textView.setText(builder, TextView.BufferType.SPANNABLE)

        arrowView.visibility = View.VISIBLE

        showDivider = drawDivider
        elevated = graphShadow
        setWillNotDraw(!showDivider)
    }
    fun setText(text: String?, drawDivider: Boolean) {
        // Passes shadowed as false, so the next measure pass removes any elevation an earlier call
        // turned on.
        setTextWithOptions(text, drawDivider, false)
    }
    fun setTextWithOptions(text: String?, drawDivider: Boolean, shadowed: Boolean) {
        textView.text = text
        arrowView.visibility = View.VISIBLE
        showDivider = drawDivider
        this.elevated = shadowed
        setWillNotDraw(!drawDivider)
    }

    /**
     * The title followed by two spaces and the value in valueColor; valueSizeDp > 0 also sets the
     * value's text size (-1 keeps the title's size).
     */
    fun setTitleAndValue(title: String?, value: String?, valueColor: Int, valueSizeDp: Int, drawDivider: Boolean, shadowed: Boolean) {
        // A null title or value counts as empty. The color span, plus an AbsoluteSizeSpan in dp
        // when valueSizeDp is positive, runs from just after the two spaces to the end: title
        // Points and value 120 put the spans over indices 8 to 11.
        val builder = SpannableStringBuilder(title ?: "")
        builder.append("  ")
        val start = builder.length
        builder.append(value ?: "")
        builder.setSpan(android.text.style.ForegroundColorSpan(valueColor), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (valueSizeDp > 0) {
            builder.setSpan(android.text.style.AbsoluteSizeSpan(valueSizeDp, true), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Must come before the setText below. It sets the label to null while updating the arrow
        // and the flags, and the builder then replaces that null.
        setTextWithOptions(null, drawDivider, shadowed)
        textView.setText(builder, TextView.BufferType.SPANNABLE)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children on the bottom pixel row, from 15 dp in to the full width. That
        // row is the extra pixel onMeasure adds when the divider is on.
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
        // Ignores the height spec and the width mode. Width is the spec's size and height is 56 dp
        // plus one pixel for the divider. super.onMeasure is not called, so the children are
        // measured only here, and FrameLayout's layout then places them at these sizes.
        setMeasuredDimension(
            width, DensityUtil.dpToPxCeil(56.0f) + if (showDivider) 1 else 0
        )
        // Reserves 34 dp on top of the padding, and the arrow may take at most half of what is
        // left.
        val availableWidth = measuredWidth - paddingLeft - paddingRight - DensityUtil.dpToPxCeil(34.0f)
        val availableSize = availableWidth / 2
        if ((this.arrowView.visibility == View.VISIBLE)) {
            this.arrowView.measure(
                MeasureSpec.makeMeasureSpec(availableSize, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        }
        var actualWidth = availableWidth
        if ((this.arrowView.visibility == View.VISIBLE)) {
            this.arrowView.measure(
                MeasureSpec.makeMeasureSpec(availableSize, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
            // The label gets the rest exactly, less an 8 dp gap. Counting in dp, a 360 dp cell
            // without padding leaves 326, and a 24 dp arrow leaves the label 294. When the arrow
            // is not VISIBLE the label gets all 326.
            actualWidth = availableWidth - arrowView.measuredWidth - DensityUtil.dpToPxCeil(0.0f + 8)
        }
        textView.measure(
            MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )

        val elevation: Int
        // Elevation and the outline are set during measurement, so a change to the shadow flag
        // shows only after the next measure pass.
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
}
