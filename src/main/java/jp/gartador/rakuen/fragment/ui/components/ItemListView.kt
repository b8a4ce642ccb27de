/*
 * Turns taps on any attached row into item clicks that carry the row's adapter position. A click
 * listener is put on each child as it attaches and removed as it detaches. On a tap, onRowClick
 * asks the adapter, when it is an ItemAdapter, whether that row takes taps before calling the
 * listener.
 */
package jp.gartador.rakuen.fragment.ui.components

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView of settings rows that reports taps on the rows its adapter calls clickable.
 */
class ItemListView(context: Context) : RecyclerView(context) {

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /** An adapter that says which rows take taps. */
    abstract class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        abstract fun isClickablePosition(holder: RecyclerView.ViewHolder?): Boolean
    }

    class CellViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var itemClickListener: OnItemClickListener? = null

    init {
        addOnChildAttachStateChangeListener(object : OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // This replaces any click listener that the row's own view had set.
                view.setOnClickListener { onRowClick(it) }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    private fun onRowClick(view: View) {
        val holder = getChildViewHolder(view) ?: return
        val position = holder.bindingAdapterPosition
        // A row with no adapter position, such as one being removed, drops the tap.
        if (position == NO_POSITION) return
        // An adapter of any other type, or no adapter at all, makes every row count as clickable.
        val clickable = (adapter as? ItemAdapter)?.isClickablePosition(holder) ?: true
        if (clickable) itemClickListener?.onItemClick(view, position)
    }
}
