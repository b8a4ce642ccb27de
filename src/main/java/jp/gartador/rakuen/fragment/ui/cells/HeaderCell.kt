/*
 * Shows a settings group title as a small text line, aligned to the start and bottom, inside a
 * frame.
 */
package jp.gartador.rakuen.fragment.ui.cells

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory

/**
 * The title row above a group of settings rows.
 */
class HeaderCell(context: Context) : FrameLayout(context) {
    private val textView = TextView(context)

    init {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        textView.setTextColor(Color.parseColor("#6d6d72"))
        textView.gravity = Gravity.START or Gravity.BOTTOM
        // The -1 and -2 are MATCH_PARENT and WRAP_CONTENT, which LayoutParamsFactory passes
        // through unchanged, while the margins 15, 20, 15 and 8 are dp.
        addView(textView, LayoutParamsFactory.create(-1, -2, Gravity.START or Gravity.BOTTOM, 15f, 20f, 15f, 8f))
    }

    /** The title; bold when emphasised. */
    fun setTitle(text: String?, emphasised: Boolean) {
        textView.text = text
        textView.paint.isFakeBoldText = emphasised
    }
}
