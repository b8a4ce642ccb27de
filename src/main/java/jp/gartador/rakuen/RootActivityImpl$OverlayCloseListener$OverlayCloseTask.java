package jp.gartador.rakuen;

/**
 * Closes the stamp overlay animation and shows the stamp page.
 */
class RootActivityImpl$OverlayCloseListener$OverlayCloseTask implements Runnable
{
    final RootActivityImpl$OverlayCloseListener this$1;
    
    RootActivityImpl$OverlayCloseListener$OverlayCloseTask(final RootActivityImpl$OverlayCloseListener this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void run() {
        // If a beacon was already handled, the overlay is left in place and keys stay locked.
        if (this.this$1.activity.beaconHandled) {
            return;
        }
        this.this$1.activity.isFirstLaunch = false;
        this.this$1.activity.isAnimating = false;
        this.this$1.layout.removeView(this.this$1.startImage);
        this.this$1.layout.removeView(this.this$1.endImage);
        this.this$1.activity.keyLocked = false;
        // With flag set, the page opens at target. Otherwise it opens at the shared default
        // target.
        if (this.this$1.flag) {
            this.this$1.activity.stampFragment.refresh();
            this.this$1.activity.stampFragment.showPage(true, this.this$1.target);
        }
        else {
            this.this$1.activity.stampFragment.refresh();
            this.this$1.activity.stampFragment.showPage(true, RootActivityImpl.sharedState.getDefaultTarget());
        }
    }
}
