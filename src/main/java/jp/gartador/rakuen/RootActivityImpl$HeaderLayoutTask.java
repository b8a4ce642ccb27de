/*
 * Carries an activity and a visibility flag. run may be called from any thread because it only
 * posts a HeaderLayoutApplier to the main looper, and that applier does the view work.
 */
package jp.gartador.rakuen;

import android.os.Handler;
import android.os.Looper;

class RootActivityImpl$HeaderLayoutTask implements Runnable
{
    final RootActivityImpl activity;
    final boolean visible;
    
    RootActivityImpl$HeaderLayoutTask(final RootActivityImpl activity, final boolean visible) {
        super();
        this.activity = activity;
        this.visible = visible;
    }
    
    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new RootActivityImpl$HeaderLayoutTask$HeaderLayoutApplier(this));
    }
}
