/*
 * A click listener that captures an activity, the layout holding two overlay images, and the page
 * to show. Each click posts an OverlayCloseTask to the main looper, and that task reads these
 * fields to remove the images and open the stamp page.
 */
package jp.gartador.rakuen;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class RootActivityImpl$OverlayCloseListener implements View.OnClickListener
{
    final RootActivityImpl activity;
    final RelativeLayout layout;
    final ImageView startImage;
    final ImageView endImage;
    final boolean showTarget;
    final String target;
    
    RootActivityImpl$OverlayCloseListener(final RootActivityImpl activity, final RelativeLayout layout, final ImageView startImage, final ImageView endImage, final boolean showTarget, final String target) {
        super();
        this.activity = activity;
        this.layout = layout;
        this.startImage = startImage;
        this.endImage = endImage;
        this.showTarget = showTarget;
        this.target = target;
    }
    
    @Override
    public void onClick(final View view) {
        new Handler(Looper.getMainLooper()).post(new RootActivityImpl$OverlayCloseListener$OverlayCloseTask(this));
    }
}
