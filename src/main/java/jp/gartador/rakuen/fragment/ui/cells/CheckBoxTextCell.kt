/*
 * A row holding a square check box at the top-start and a text label offset 36dp to its right. The
 * row's height is either fixed at the icon size or set by its children. In single-line mode,
 * onMeasure sizes the row itself and measures both children by hand. In multiline mode, it hands
 * measuring to FrameLayout with an unbounded height, so wrapped text can make the row taller.
 * setMultiline switches the label's line settings and layout params to match. Check state and
 * state labels are delegated to CheckBoxSquare.
 */
package jp.gartador.rakuen.fragment.ui.cells

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import jp.gartador.rakuen.fragment.ui.components.CheckBoxSquare
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import app.storage.DensityUtil

class CheckBoxTextCell : FrameLayout {
    private var multiline = false
    /**
     * Given in dp. onMeasure converts it with dpToPxCeil wherever pixels are needed.
     */
    private var iconSize = 28
    private val textView = TextView(context)
    /**
     * Refers to the same object as checkBox, exposed to callers as a plain View that only this
     * class can reassign.
     */
    var checkBoxView: View private set
    private var checkBox: CheckBoxSquare
    private var checkedListener: CompoundButton.OnCheckedChangeListener? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, 0, attrs)

    /**
     * The two shorter constructors pass 0 here. margin goes to the check box's layout params as
     * the fourth offset.
     */
    constructor(context: Context, margin: Int, attrs: AttributeSet?) : super(context, attrs) {
        checkBox = CheckBoxSquare(context)
        checkBoxView = checkBox
        addView(checkBoxView, LayoutParamsFactory.create(iconSize, iconSize, Gravity.START or Gravity.TOP, 0f, 0f,
            margin.toFloat(), 0f))

        textView.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            setLines(1)
            setMaxLines(1)
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTextColor(Color.parseColor("#000000"))
        }
        // This 36 offset has to stay equal to the 36dp that onMeasure subtracts from the label's
        // width.
        addView(textView, LayoutParamsFactory.create(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            Gravity.START or Gravity.TOP, 36f, 0f, 0f, 0f))
    }

    fun isChecked(): Boolean = checkBox.isChecked()

    fun setStateLabels(unchecked:String, checked:String, check:String){
        checkBox.setStateLabels(unchecked, checked, check)
    }

    fun setChecked(checked: Boolean, animated: Boolean) {
        checkBox.setChecked(checked, animated)
    }

    fun getText(): TextView {
        return textView
    }

    override fun onDraw(canvas: Canvas) {
        // 何も描画しない
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Multiline mode fixes the width to the given size and ignores heightMeasureSpec.
        // FrameLayout then sizes the height to the tallest child, which is normally the wrapped
        // label.
        if (multiline) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
        } else {
            // Single-line mode never calls super.onMeasure, so the height is always the icon size.
            // At density 2 that is 56px. With a 400px width and no padding, the label is measured
            // at 400 − 72 = 328px by 56px.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, DensityUtil.dpToPxCeil(iconSize.toFloat()))

            checkBoxView.measure(
                MeasureSpec.makeMeasureSpec(DensityUtil.dpToPxCeil(iconSize.toFloat()), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(DensityUtil.dpToPxCeil(iconSize.toFloat()), MeasureSpec.EXACTLY)
            )
            // The text fills the inner width less its 36dp left margin, which keeps it clear of
            // the icon and inside the right edge.
            textView.measure(
                MeasureSpec.makeMeasureSpec(
                    (measuredWidth - paddingLeft - paddingRight - DensityUtil.dpToPxCeil(36f)).coerceAtLeast(0),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        checkBoxView.alpha = if(value) 10f else 0.5f
    }

    /**
     * The casts require both children to be attached already, which the constructor guarantees. In
     * single-line mode, this also clears the 3dp top margin that multiline mode adds to the label.
     */
    fun setMultiline(value: Boolean) {
        multiline = value
        val textLayoutParams = textView.getLayoutParams() as FrameLayout.LayoutParams
        val checkBoxLayoutParams = checkBoxView.getLayoutParams() as FrameLayout.LayoutParams
        if (multiline) {
            textView.setLines(0)
            textView.setMaxLines(0)
            textView.setSingleLine(false)
            textView.ellipsize = null
            // A wrap-content height lets the label grow under the unspecified height that
            // onMeasure passes in multiline mode.
            textLayoutParams.height = LayoutParams.WRAP_CONTENT
            textLayoutParams.topMargin = DensityUtil.dpToPxCeil( 3f)
        } else {
            textView.setLines(1)
            textView.setMaxLines(1)
            textView.setSingleLine(true)
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.setPadding(0, 0, 0, 0)
            textLayoutParams.height = LayoutParams.MATCH_PARENT
            textLayoutParams.topMargin = 0
            // In single-line mode the check box sits at the top of the row, as in multiline mode.
            checkBoxLayoutParams.topMargin = 0
        }
        // Reassigning the edited params is what makes the new height and margins take effect on
        // the next layout pass.
        textView.setLayoutParams(textLayoutParams)
        checkBoxView.setLayoutParams(checkBoxLayoutParams)
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        this.checkedListener = listener
    }

    fun setText(text: String?) {
        textView.text = text
    }

    /**
     * On API 28 and up, the value becomes the line height in pixels, truncated, so 20.7 gives 20.
     * Below API 28, it is added to the default spacing as extra pixels, with a multiplier of 1.
     */
    fun setTextLineHeight(heightDp: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.lineHeight = heightDp.toInt()
        } else {
            textView.setLineSpacing(heightDp, 1f)
        }
    }
}
