/*
 * Closes an overlay on the main thread, using the state its OverlayCloseListener captured. It
 * clears the first-launch, animation and key-lock flags, removes both overlay images, and opens a
 * refreshed stamp page.
 */
package jp.gartador.rakuen;

class RootActivityImpl$OverlayCloseListener$OverlayCloseTask implements Runnable
{
    final RootActivityImpl$OverlayCloseListener listener;
    
    RootActivityImpl$OverlayCloseListener$OverlayCloseTask(final RootActivityImpl$OverlayCloseListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // Once beaconHandled is set nothing happens, so the overlay and the flags stay as they
        // are.
        if (this.listener.activity.beaconHandled) {
            return;
        }
        this.listener.activity.isFirstLaunch = false;
        this.listener.activity.isAnimating = false;
        this.listener.layout.removeView(this.listener.startImage);
        this.listener.layout.removeView(this.listener.endImage);
        this.listener.activity.keyLocked = false;
        // With showTarget set, the page opens at target. Otherwise it opens at the shared default
        // target.
        if (this.listener.showTarget) {
            this.listener.activity.stampFragment.refresh();
            this.listener.activity.stampFragment.showPage(true, this.listener.target);
        }
        else {
            this.listener.activity.stampFragment.refresh();
            this.listener.activity.stampFragment.showPage(true, RootActivityImpl.sharedState.getDefaultTarget());
        }
    }
}
