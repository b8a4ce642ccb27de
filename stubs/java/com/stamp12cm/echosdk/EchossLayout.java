// Stand-in for the Echoss touch-stamp SDK's EchossLayout (com.stamp12cm.echosdk, proprietary,
// not served: it reads a physical stamp device pressed on the screen). A plain layout that keeps
// the settings it is given; no stamp is ever read here.
package com.stamp12cm.echosdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class EchossLayout extends RelativeLayout {

    public interface StampEffectListener {
        void finishedStampingEffect();
    }

    private DisplayMetrics metrics;
    private boolean multiTouch;
    private boolean stampingEffect;
    private boolean ignoreZoom;

    public EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public void enableMultiTouch(boolean enable) {
        multiTouch = enable;
    }

    public void applyStampingEffect(boolean apply) {
        stampingEffect = apply;
    }

    public void ignoreMultitouchZoomAction(boolean ignore) {
        ignoreZoom = ignore;
    }

    public void stopStampingEffect(StampEffectListener listener) {
        if (listener != null) {
            listener.finishedStampingEffect();
        }
    }
}
