/*
 * Tests of the introduction guide reached through navigateTo with move_introduction_guide. With
 * IS_HOW_TO_USE set, as from the settings, the pager holds four pages, next steps through them and
 * next on the last leaves the guide. Sent without arguments, as the registration sends it, skip
 * goes on to the registration check.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.onboarding.OnboardingFragment;
import jp.gartador.rakuen.stub.AppHost;

/** The introduction guide (move_introduction_guide) as a how-to from the settings: four pages, next, then back. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFragmentTest {

    private static Fragment shown(RootActivityImpl activity) {
        // The fragment in the main container, read after each settle.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void nextWalksThePagesAndTheLastGoesBack() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        Bundle args = new Bundle();
        // The flag that opens the guide as a how-to, the case this test covers.
        args.putBoolean("IS_HOW_TO_USE", true);
        activity.navigateTo("test", "move_introduction_guide", args);
        AppHost.settle(1000);
        Fragment guide = shown(activity);
        assertTrue(guide instanceof OnboardingFragment);
        ViewPager2 pager = guide.getView().findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getItemCount());

        View next = guide.getView().findViewById(R.id.next_button);
        View skip = guide.getView().findViewById(R.id.skip_button);
        // Starting on page 0, the k-th tap must land on page k, so three taps reach index 3, the
        // last of four.
        for (int page = 1; page <= 3; page++) {
            next.performClick();
            // 700 ms lets the page change finish before the current item is read.
            AppHost.settle(700);
            assertEquals(page, pager.getCurrentItem());
        }
        // the last page has no skip; next leaves the guide
        assertEquals(View.GONE, skip.getVisibility());
        // Next on the last page leaves the guide instead of paging.
        next.performClick();
        AppHost.settle(700);
        assertFalse(shown(activity) instanceof OnboardingFragment);
    }

    @Test
    public void afterTheRegistrationSkipGoesOnToTheRegistrationCheck() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // the member registration sends it without arguments
        activity.navigateTo("RegistrationTopFragment", "move_introduction_guide", null);
        AppHost.settle(1000);
        // Skip is tapped on the first page, straight after opening.
        shown(activity).getView().findViewById(R.id.skip_button).performClick();
        AppHost.settle(1000);
        assertTrue(shown(activity) instanceof jp.gartador.rakuen.fragment.user.RegisterConfirmFragment);
    }
}
