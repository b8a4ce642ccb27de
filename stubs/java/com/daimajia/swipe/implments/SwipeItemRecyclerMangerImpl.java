// Stand-in (not project code): replaces com.daimajia:androidswipelayout (not served here). Keeps
// which rows are open and applies it when a row is bound; in Single mode one row at a time.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl {
    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private Attributes.Mode mode = Attributes.Mode.Single;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    /** Finds the row's SwipeLayout, shows it open or closed as recorded, and records its changes. */
    public void bindView(View view, final int position) {
        SwipeLayout layout = view.findViewById(adapter.getSwipeLayoutResourceId(position));
        if (layout == null) {
            return;
        }
        Object tag = layout.getTag(layout.getId());
        if (!(tag instanceof int[])) {
            final int[] pos = {position};
            layout.setTag(layout.getId(), pos);
            layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout l) {
                    // Other open rows close by being rebound through notifyItemChanged, not closed
                    // directly as in the library.
                    if (mode == Attributes.Mode.Single && !openPositions.contains(pos[0])) {
                        Set<Integer> others = new HashSet<>(openPositions);
                        openPositions.clear();
                        for (int p : others) adapter.notifyItemChanged(p);
                    }
                    openPositions.add(pos[0]);
                }

                @Override
                public void onClose(SwipeLayout l) {
                    openPositions.remove(pos[0]);
                }
            });
        } else {
            ((int[]) tag)[0] = position;
        }
        boolean open = openPositions.contains(position);
        openPositions.remove(position);
        if (open) {
            layout.open();
        } else {
            layout.close();
        }
    }

    /**
     * Rows close when rebound through notifyItemChanged, where the library closes the shown
     * layouts itself.
     */
    public void closeAllItems() {
        Set<Integer> open = new HashSet<>(openPositions);
        openPositions.clear();
        for (int p : open) adapter.notifyItemChanged(p);
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }
}
