package listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes one click on to onSingleClick and drops the clicks that follow it
 * within a second (a double tap opens one dialog, not two).
 */
public abstract class SingleClickListener implements View.OnClickListener {

    private static final long INTERVAL_MS = 1000L;

    private long lastClickTime;

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0L && now - lastClickTime < INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
