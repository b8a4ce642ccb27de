package listener;

import android.view.View;

/**
 * クリックされたビューを onViewClick に渡すリスナ。
 */
public abstract class ViewClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        onViewClick(view);
    }

    public abstract void onViewClick(View view);
}
