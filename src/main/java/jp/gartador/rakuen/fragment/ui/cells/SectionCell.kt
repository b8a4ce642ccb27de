/*
 * Draws nothing itself and only takes up space as a 12 dp spacer, and it also offers a helper that
 * tints a drawable resource.
 */
package jp.gartador.rakuen.fragment.ui.cells

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import app.storage.DensityUtil

/**
 * The gap between two groups of settings rows.
 */
class SectionCell(context: Context) : View(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is whatever the parent allows, and heightMeasureSpec is ignored, so the gap
        // stays 12 dp (rounded up to whole px) in any layout.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), DensityUtil.dpToPxCeil(12f))
    }

    /** The drawable resId tinted with color. */
    fun createBackgroundDrawable(context: Context, resId: Int, color: Int): Drawable? =
        ContextCompat.getDrawable(context, resId)?.mutate()?.also {
            it.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
}
