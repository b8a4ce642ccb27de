/*
 * Applies the navigation header's visibility on the main thread, reading the activity and the
 * visible flag from its HeaderLayoutTask. When the header is shown, the drawer layout is anchored
 * below it. When it is hidden, that anchor is removed so the drawer can take the top.
 */
package jp.gartador.rakuen;

import android.widget.RelativeLayout;

import jp.gartador.rakuen.fragment.NavigationFragment;

class RootActivityImpl$HeaderLayoutTask$HeaderLayoutApplier implements Runnable
{
    final RootActivityImpl$HeaderLayoutTask task;
    
    RootActivityImpl$HeaderLayoutTask$HeaderLayoutApplier(final RootActivityImpl$HeaderLayoutTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
        // A finishing activity is left untouched, and nothing changes when homeFragment is null.
        if (this.task.activity.isFinishing()) {
            return;
        }
        final NavigationFragment homeFragment = this.task.activity.homeFragment;
        if (homeFragment != null) {
            homeFragment.setNavigationVisible(this.task.visible);
            if (this.task.visible) {
                // The changed parameters are set back on drawerLayout so the new rule takes effect
                // in the next layout pass.
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.task.activity.drawerLayout.getLayoutParams();
                // Passing 0 as the anchor on the other branch removes the rule.
                layoutParams.addRule(RelativeLayout.BELOW, R.id.header);
                this.task.activity.drawerLayout.setLayoutParams(layoutParams);
            }
            else {
                final RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)this.task.activity.drawerLayout.getLayoutParams();
                layoutParams2.addRule(RelativeLayout.BELOW, 0);
                this.task.activity.drawerLayout.setLayoutParams(layoutParams2);
            }
        }
    }
}
