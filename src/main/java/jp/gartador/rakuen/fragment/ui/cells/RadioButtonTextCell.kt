/*
 * A row holding a radio button at the top-start and a text label offset 36dp to its right. Check
 * state and state labels are delegated to RadioButton. Measurement always goes through
 * FrameLayout, with an exact width and an unbounded height, whatever the multiline flag says.
 * setMultiline only changes the label's line settings and layout params.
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
import android.widget.FrameLayout
import android.widget.TextView
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.RadioButton
import app.storage.DensityUtil

class RadioButtonTextCell : FrameLayout {
    private var multiline = false
    private var iconSize = 28
    private var radioButton: RadioButton
    private val textView = TextView(context)

    /**
     * Starts at -1 and is never read inside this class, so any meaning it has comes from callers
     * that assign it.
     */
    var index = -1

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, 0, attrs)
    constructor(context: Context, margin: Int, attrs: AttributeSet?) : super(context, attrs) {
        radioButton = RadioButton(context)
        // The button receives its size in pixels, for example 56px at density 2. The layout params
        // below receive the raw iconSize instead.
        radioButton.setSize(DensityUtil.dpToPxCeil(iconSize.toFloat()))
        addView(radioButton, LayoutParamsFactory.create(iconSize, iconSize, Gravity.START or Gravity.TOP, 0f, 0f,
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
        addView(textView, LayoutParamsFactory.create(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
            Gravity.START or Gravity.TOP, 36f, 0f, 0f, 0f))
    }

    fun isChecked(): Boolean = radioButton.isChecked()

    fun setCheckedState(value: Boolean, animated: Boolean) {
        radioButton.setCheckedState(value, animated)
    }

    fun setStateLabels(background:String, checked:String){
        radioButton.setStateLabels(background, checked)
    }

    fun getText(): TextView {
        return textView
    }

    override fun onDraw(canvas: Canvas) {
        // 何も描画しない
    }

    /**
     * The multiline flag is not consulted here, so both modes measure the same way and only the
     * label's params differ.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }
    fun setMultiline(value: Boolean) {
        multiline = value
        val textLayoutParams = textView.getLayoutParams() as FrameLayout.LayoutParams
        val radioButtonLayoutParams = radioButton.getLayoutParams() as FrameLayout.LayoutParams
        if (multiline) {
            textView.setLines(0)
            textView.setMaxLines(0)
            textView.setSingleLine(false)
            textView.ellipsize = null
            textLayoutParams.height = LayoutParams.WRAP_CONTENT
            textLayoutParams.topMargin = DensityUtil.dpToPxCeil( 3f)
        } else {
            textView.setLines(1)
            textView.setMaxLines(1)
            textView.setSingleLine(true)
            textView.ellipsize = TextUtils.TruncateAt.END
            // This branch changes the label's gravity only. After a switch back from multiline,
            // the wrap-content height and 3dp top margin remain in place.
            textLayoutParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        textView.setLayoutParams(textLayoutParams)
        radioButton.setLayoutParams(radioButtonLayoutParams)
    }

    fun setText(text: String?) {
        textView.text = text
    }

    /**
     * On API 28 and up, the value sets the line height in pixels, truncated. Below that, it is
     * added as extra line spacing with a multiplier of 1.
     */
    fun setTextLineHeight(heightDp: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setLineHeight(heightDp.toInt())
        } else {
            textView.setLineSpacing(heightDp, 1f)
        }
    }
}
