/*
 * Builds FrameLayout or LinearLayout params in code. Dp sizes and margins are turned into px using
 * the system display density, rounded up.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.res.Resources
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.ceil

/**
 * Builds layout params for views added in code. Sizes and margins are in dp; MATCH_PARENT and
 * WRAP_CONTENT (negative values) are passed through unchanged.
 */
object LayoutParamsFactory {

    /**
     * The density comes from the system resources, not from a particular context. At density
     * 2.625, 15 dp gives ceil(39.375) = 40 px, and a zero returns 0 directly.
     */
    private fun dp(value: Float): Int {
        if (value == 0f) return 0
        return ceil(Resources.getSystem().displayMetrics.density * value).toInt()
    }

    /**
     * Negative values such as -1 and -2 are kept as they are, so layout constants pass through,
     * while every other size, including 0, goes through dp.
     */
    private fun size(value: Int): Int = if (value < 0) value else dp(value.toFloat())

    /** width × height, no margins. */
    @JvmStatic
    fun create(width: Int, height: Int): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(size(width), size(height))

    /** width × height with margins (left, top, right, bottom). */
    @JvmStatic
    fun create(
        width: Int, height: Int,
        leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float,
    ): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(size(width), size(height)).apply {
            // Margins are never treated as layout constants, so a negative margin is scaled too.
            // For example, -1 at density 2.625 becomes ceil(-2.625) = -2.
            setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin))
        }

    /** width × height placed by gravity, with margins (left, top, right, bottom). */
    @JvmStatic
    fun create(
        width: Int, height: Int, gravity: Int,
        leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float,
    ): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(size(width), size(height), gravity).apply {
            setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin))
        }
}
