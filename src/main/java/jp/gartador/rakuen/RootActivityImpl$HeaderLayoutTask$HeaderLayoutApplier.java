package jp.gartador.rakuen;

import android.widget.RelativeLayout;

import jp.gartador.rakuen.fragment.NavigationFragment;

/**
 * Moves drawerLayout under the header when the header is visible, and releases it otherwise.
 */
class RootActivityImpl$HeaderLayoutTask$HeaderLayoutApplier implements Runnable
{
    final RootActivityImpl$HeaderLayoutTask this$1;
    
    RootActivityImpl$HeaderLayoutTask$HeaderLayoutApplier(final RootActivityImpl$HeaderLayoutTask this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void run() {
        // Does nothing once the activity is finishing, since its views may be torn down.
        if (this.this$1.activity.isFinishing()) {
            return;
        }
        final NavigationFragment homeFragment = this.this$1.activity.homeFragment;
        if (homeFragment != null) {
            homeFragment.setNavigationVisible(this.this$1.visible);
            if (this.this$1.visible) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.this$1.activity.drawerLayout.getLayoutParams();
                // Rule 3 is RelativeLayout.BELOW. Passing 0 as the anchor on the other branch
                // removes the rule.
                layoutParams.addRule(3, R.id.header);
                this.this$1.activity.drawerLayout.setLayoutParams(layoutParams);
            }
            else {
                final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)this.this$1.activity.drawerLayout.getLayoutParams();
                layoutParams2.addRule(3, 0);
                this.this$1.activity.drawerLayout.setLayoutParams(layoutParams2);
            }
        }
    }
}
