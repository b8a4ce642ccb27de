/*
 * Launches the app from its launcher intent and checks the first screen is built from the skin
 * images the stub server sent. Both the home header fragment and the content footer fragment must
 * be on screen. The unpacked file nav_bar_bg.png must exist in AppSettings' image directory. The
 * five visible footer NavigationButtons, found by a recursive walk, must each have a bitmap or
 * state-list background.
 */
package jp.gartador.rakuen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.stub.AppHost;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsRootActivityWithHeaderAndFooterFromTheServedSkin() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertNotNull(activity.homeFragment);
        assertNotNull(activity.contentFragment);
        assertTrue(activity.homeFragment.getView().isShown());
        // isShown requires the view and all its ancestors to be visible.
        assertTrue(activity.contentFragment.getView().isShown());

        // the skin pack the stand-in served has been unpacked where the screens read it
        File images = new File(AppSettings.getInstance(activity).getImageDirectory());
        assertTrue(new File(images, "nav_bar_bg.png").exists());

        // the footer tabs are buttons drawn from those images
        List<NavigationButton> tabs = new ArrayList<>();
        collect(activity.contentFragment.getView(), tabs);
        assertEquals(5, tabs.size());
        for (NavigationButton tab : tabs) {
            Drawable image = tab.getBackground();
            // A state-list background gives different images for pressed and normal states; a
            // single bitmap is also accepted.
            assertTrue(image instanceof StateListDrawable || image instanceof BitmapDrawable);
        }
    }

    private static void collect(View v, List<NavigationButton> out) {
        // Depth-first: hidden buttons are left out, but their subtrees are still searched.
        if (v instanceof NavigationButton && v.getVisibility() == View.VISIBLE) out.add((NavigationButton) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
