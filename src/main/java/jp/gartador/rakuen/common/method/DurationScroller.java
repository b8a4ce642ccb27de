/*
 * Scroller that always animates over its own configurable duration, 100 ms by default, whatever
 * duration a caller passes to startScroll.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 新しい画像を表示時のエフェクトをカスタマイズ
 */
public class DurationScroller extends Scroller {

    private int duration = 100;

    public DurationScroller(Context context) {
        super(context);
    }

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * 新しい画像を表示するエフェクト時間を設定
     *
     * @param duration Display time(ms)
     */
    public void setDuration(int duration) {
        // Takes effect from the next startScroll; a scroll already running keeps its duration.
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored in favour of the field, so callers such as ViewPager
        // cannot change the speed.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
