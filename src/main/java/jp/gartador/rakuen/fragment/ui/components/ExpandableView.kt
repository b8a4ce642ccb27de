/*
 * Shows or hides its children at once, with no animation in between, and reports each change to a
 * single listener. expand and collapse first set state and switch visibility between VISIBLE and
 * GONE, and only then call the listener. As a result, the listener always sees the view already in
 * its new state.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container that shows its content when expanded and hides it when collapsed, and tells a
 * listener each time (fraction 1 or 0, state EXPANDED or COLLAPSED).
 */
class ExpandableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface ExpandableViewListener {
        fun onExpansionUpdate(expansionFraction: Float, state: Int)
    }

    private var listener: ExpandableViewListener? = null
    var state = COLLAPSED
        private set

    init {
        // Starts hidden so that it matches the initial COLLAPSED state.
        visibility = GONE
    }

    fun setOnExpansionUpdateListener(listener: ExpandableViewListener?) {
        this.listener = listener
    }

    fun isExpanded(): Boolean = state == EXPANDED

    /**
     * Calling this while already expanded still notifies the listener again.
     */
    fun expand() {
        state = EXPANDED
        visibility = VISIBLE
        listener?.onExpansionUpdate(1f, state)
    }

    fun collapse() {
        state = COLLAPSED
        visibility = GONE
        listener?.onExpansionUpdate(0f, state)
    }

    companion object {
        const val COLLAPSED = 0
        const val EXPANDED = 3
    }
}
