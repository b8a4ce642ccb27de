/*
 * Styles an EditText in code with three swappable backgrounds, a cursor drawable rebuilt from a
 * colour, height and width, and padding held in px. Callers first supply the backgrounds and
 * padding, then choose a look through the apply methods or setErrorState. Each of these goes
 * through showBackground, so the stored padding is put back after every background swap.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import app.storage.DensityUtil

/**
 * The app's text input: an EditText with a line background in three looks (empty, filled, error),
 * a cursor of its own colour and size, and padding given in px that survives background changes.
 */
class InputField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private var cursorColor = 0xFF000000.toInt()
    private var cursorHeightPx = 0
    private var cursorWidthDp = 1f
    private var emptyBackground: Drawable? = null
    private var errorBackground: Drawable? = null
    private var filledBackground: Drawable? = null
    /**
     * Starts as all zeros, so a look applied before setPaddingPx sets the padding to zero on every
     * side.
     */
    private var paddingPx = IntArray(4)

    fun setCursorColor(color: Int) {
        cursorColor = color
        updateCursor()
    }

    fun setCursorSize(heightPx: Int) {
        cursorHeightPx = heightPx
        updateCursor()
    }

    fun setCursorWidth(widthDp: Float) {
        cursorWidthDp = widthDp
        updateCursor()
    }

    /**
     * On API 29 and above the cursor becomes a solid rectangle, with its width converted from dp
     * and rounded up and its height taken as px. Below API 29 the setters only store their values.
     */
    private fun updateCursor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textCursorDrawable = GradientDrawable().apply {
                setColor(cursorColor)
                setSize(DensityUtil.dpToPxCeil(cursorWidthDp), cursorHeightPx)
            }
        }
    }

    /** The backgrounds of the empty, error and filled looks. */
    fun setBackgroundStyle(empty: Drawable, error: Drawable, filled: Drawable) {
        emptyBackground = empty
        errorBackground = error
        filledBackground = filled
    }

    /**
     * The values are stored so that showBackground can reapply them, and they are used as px
     * without conversion.
     */
    fun setPaddingPx(left: Int, top: Int, right: Int, bottom: Int) {
        paddingPx = intArrayOf(left, top, right, bottom)
        setPadding(left, top, right, bottom)
    }

    /** The first look: the empty background with the padding. */
    fun applyBaseStyle() {
        showBackground(emptyBackground)
    }

    /** Input type: a text variation without a class is taken as a text variation. */
    fun setValidationInputType(type: Int) {
        // For example, TYPE_TEXT_VARIATION_PASSWORD alone has no class bits, so it becomes
        // TYPE_CLASS_TEXT combined with it. A value that already has a class, such as
        // TYPE_CLASS_NUMBER, passes through unchanged.
        inputType = if (type and InputType.TYPE_MASK_CLASS == 0) InputType.TYPE_CLASS_TEXT or type else type
    }

    /** The look while nothing is entered. */
    fun applyEmptyStyle() {
        showBackground(emptyBackground)
    }

    /** The look once something is entered. */
    fun applyFilledStyle() {
        showBackground(filledBackground)
    }

    /** The look of an input that failed its check. */
    fun setErrorState() {
        showBackground(errorBackground)
    }

    private fun showBackground(drawable: Drawable?) {
        // A null drawable leaves the current background in place, but the padding is still reset.
        if (drawable != null) background = drawable
        // a new background brings its own padding; the field keeps the one it was given
        setPadding(paddingPx[0], paddingPx[1], paddingPx[2], paddingPx[3])
    }
}
