/*
 * Pairs a ViewBinding with a ViewHolder, so adapters reach item views through binding and itemView
 * is the binding root.
 */
package app.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A RecyclerView holder that keeps the item's ViewBinding; the binding is inflated into parent
 * without being attached.
 */
class BindingViewHolder<T : ViewBinding>(val binding: T) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Takes a binding class's three-argument inflate reference. Passing false leaves attaching to
     * RecyclerView, which would fail if the view already had a parent.
     */
    constructor(
        parent: ViewGroup,
        inflate: (LayoutInflater, ViewGroup?, Boolean) -> T,
    ) : this(inflate(LayoutInflater.from(parent.context), parent, false))
}
