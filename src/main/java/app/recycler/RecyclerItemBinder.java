/*
 * Contract for objects that bind their own data into a RecyclerView holder.
 */
package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

public interface RecyclerItemBinder {
	public void bindViewHolder(final RecyclerView.ViewHolder holder);
}
