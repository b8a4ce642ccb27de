/*
 * Each onScrolled compares the layout manager's item count with the count seen at the last load.
 * That tells it whether a load is still pending; if not, it asks for the next page once the last
 * visible row is near the end.
 */
package app.myshop;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * リストの末尾近くまでスクロールしたら次のページを読み込ませるリスナー。
 * 最初のページは表示済みとして、onLoadMore には 2 ページ目から順に渡す。項目が増えるまでは次を呼ばない。
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /** 末尾からこの件数以内が見えたら読み込む */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing fires until the first items raise the count above zero.
     */
    private boolean loading = true;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // 一覧が空に戻ったら最初から数え直す
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for items again, but a list that shrank and is not empty may
            // trigger a load at once.
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: with 20 items and last visible position 15, 15 + 5 = 20 is not above 20, so no
        // load happens. At position 16, 21 > 20 and page 2 is requested.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
