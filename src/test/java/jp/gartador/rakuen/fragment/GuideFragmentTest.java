/*
 * Drives the guide screen that the settings' move_guide navigation opens, and checks that its
 * pager holds four pages. The last button in the guide frame is selected while the last page
 * shows. Selecting dot 4 moves the pager to index 3 and clears that button's selection. A click on
 * the button then replaces the guide in the container.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tutorial guide (move_guide from the settings): four pages, start on the last, skip goes back. */
@RunWith(RobolectricTestRunner.class)
public class GuideFragmentTest {

    /**
     * Looks the fragment up in the container at call time, so each check sees the screen after
     * navigation rather than a reference held from before it.
     */
    private static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void guideShowsFourPagesAndGoesBackOnSkip() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // the settings' "how to use" row sends move_guide without arguments
        activity.navigateTo("SettingFragment", "move_guide", null);
        AppHost.settle(1200);
        GuideFragment guide = (GuideFragment) shown(activity);
        ViewPager pager = guide.getView().findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());

        // the page dots are 1-based: dot 4 shows the last page, whose button reads "start"
        ViewGroup frame = guide.getView().findViewById(R.id.guide_frame);
        // The skip button is found only by position, as the frame's last child, so reordering the
        // layout's children breaks this lookup.
        ImageButton skip = (ImageButton) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(skip.isSelected());
        guide.onControlSelected(4);
        assertEquals(3, pager.getCurrentItem());
        assertFalse(skip.isSelected());

        skip.performClick();
        AppHost.settle(300);
        assertFalse(shown(activity) instanceof GuideFragment);
    }
}
