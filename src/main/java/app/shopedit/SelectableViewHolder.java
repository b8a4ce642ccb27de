/*
 * Callbacks a row holder implements to change its look when selected for dragging and cleared.
 */
package app.shopedit;

/**
 * ドラッグ中の行の見た目を切り替える ViewHolder（app.recycler.DragCallback から呼ぶ）。
 */
public interface SelectableViewHolder {
    void onItemSelected();

    void onItemClear();
}
