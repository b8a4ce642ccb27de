/*
 * Builds tinted underline drawables for text fields and tints view backgrounds. The three public
 * line builders read color resources and pass them to getCursorDrawable. That method builds a
 * state list in which focused states show a copy tinted with the focused color and every other
 * state shows a copy tinted with the default color. Their allStates flag only chooses which base
 * drawable resource is used. tintBackground applies a parsed color string to a view's existing
 * background with the API that suits the running platform version.
 */
package app.storage

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.StateSet
import android.view.View
import androidx.core.content.ContextCompat
import jp.gartador.rakuen.R

internal abstract class ButtonTint {
    companion object {

        private fun getCursorDrawable(context: Context, defaultColor: Int, focusedColor: Int, isError: Boolean): Drawable {
            // The two separate getDrawable calls give the default and focused states distinct
            // Drawable objects, each carrying its own color filter.
            val defaultDrawable: Drawable = when {
                isError -> {
                    ContextCompat.getDrawable(context, R.drawable.edittext_line_cursor_activated)!!
                }
                else -> {
                    ContextCompat.getDrawable(context, R.drawable.edittext_line_cursor)!!
                }
            }
            // MULTIPLY scales each drawable pixel by the color, so white areas take the color
            // fully and transparent areas stay transparent.
            val defaultFilter = PorterDuffColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY)
            defaultDrawable.colorFilter = defaultFilter
            val focusedDrawable: Drawable = when {
                isError -> {
                    ContextCompat.getDrawable(context, R.drawable.edittext_line_cursor_activated)!!
                }
                else -> {
                    ContextCompat.getDrawable(context, R.drawable.edittext_line_cursor)!!
                }
            }
            val focusedFilter = PorterDuffColorFilter(focusedColor, PorterDuff.Mode.MULTIPLY)
            focusedDrawable.colorFilter = focusedFilter
            // States are matched in the order they were added and the first match wins, so the
            // focused entries must come before the WILD_CARD fallback, which matches any state.
            val stateListDrawable = object : StateListDrawable() {}.apply {
                addState(intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused), focusedDrawable)
                addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
                addState(StateSet.WILD_CARD, defaultDrawable)
            }
            return stateListDrawable
        }

        /**
         * Both states get the same error color, so focusing the field does not change the line's
         * color.
         */
        fun errorLineDrawable(context: Context, allStates: Boolean): Drawable {
            val defaultColor = context.resources.getColor(R.color.colorEditTextErrorLine, null)
            val focusedColor = context.resources.getColor(R.color.colorEditTextErrorLine, null)
            return getCursorDrawable(context, defaultColor, focusedColor, allStates)
        }

        fun focusedLineDrawable(context: Context, allStates: Boolean): Drawable {
            val colorFocusedLine = context.resources.getColor(R.color.colorEditTextFocusedLine, null)
            return getCursorDrawable(context, colorFocusedLine, colorFocusedLine, allStates)
        }

        fun tintBackground(view: View, colorString: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.background.also {
                    // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
                    // IllegalArgumentException for a string it cannot parse.
                    val color = Color.parseColor(colorString)
                    // SRC_ATOP paints the color only over the background's existing
                    // non-transparent pixels, so the background keeps its shape.
                    it.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
                }
            } else {
                val color = Color.parseColor(colorString)
                // BlendModeColorFilter exists only from Android 10, so older versions use the
                // deprecated PorterDuff overload with the same SRC_ATOP mode.
                @Suppress("DEPRECATION")
                view.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        /**
         * The line uses the default color while unfocused and switches to the focused color when
         * the field gains focus.
         */
        fun defaultLineDrawable(context: Context, allStates: Boolean): Drawable {
            val defaultColor = context.resources.getColor(R.color.colorEditTextDefaultLine, null)
            val focusedColor = context.resources.getColor(R.color.colorEditTextFocusedLine, null)
            return getCursorDrawable(context, defaultColor, focusedColor, allStates)
        }
    }
}
