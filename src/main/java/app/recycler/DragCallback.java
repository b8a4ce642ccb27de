/*
 * Lets a list reorder its rows by vertical drag: ItemTouchHelper calls onMove for each step over
 * another row, and this callback forwards the two adapter positions to the ItemTouchAdapter, which
 * owns the data. The row holder is told when a drag starts (onSelectedChanged) and when it ends
 * (clearView), so it can change its look and then restore it.
 */
package app.recycler;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.shopedit.ItemTouchAdapter;
import app.shopedit.SelectableViewHolder;

/**
 * 上下のドラッグで行を並べ替える ItemTouchHelper のコールバック。ドラッグは行のつまみから
 * (ItemTouchHelper.startDrag) 始めるので、長押しでは始めない。左右のスワイプは受け付けない。
 */
public class DragCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;

    public DragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the row now sits at the target position, so the
        // adapter must already have moved it by the time this returns.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag ends the state is idle and the holder is null; the instanceof test also
        // rejects null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SelectableViewHolder) {
            ((SelectableViewHolder) viewHolder).onItemClear();
        }
    }
}
