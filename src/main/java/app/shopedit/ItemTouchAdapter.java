/*
 * Callbacks a list adapter implements when a row is dragged to a new position or swiped.
 */
package app.shopedit;

/**
 * ドラッグで並べ替え・スワイプできる一覧のアダプター（app.recycler.DragCallback から呼ぶ）。
 */
public interface ItemTouchAdapter {
    void onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
