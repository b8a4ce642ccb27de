package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.HomeEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen after the start: the carousel of the app's top images and the point popups. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ViewPager pager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void theHomeShowsACarouselPageForEachTopImageOfTheApp() throws Exception {
        StubServer.start();
        StubServer.endpoints(HomeEndpoints.class).reset();
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        int images = StubServer.endpoints(StartEndpoints.class).app(activity.appId).topImageIds.size();
        assertTrue(AppHost.waitUntil(() -> pager(shown().getView()) != null && pager(shown().getView()).getAdapter() != null, 8000));
        assertEquals(images, pager(shown().getView()).getAdapter().getCount());
        assertTrue(activity.contentFragment.getView().isShown());
    }

    @Test
    public void aDueBirthdayPointIsGivenAndItsPopupShowsIt() throws Exception {
        StubServer.start();
        HomeEndpoints home = StubServer.endpoints(HomeEndpoints.class);
        home.reset();
        int before = home.balance();
        home.setBirthdayPoint(1500);
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1,500"), 8000));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(before + 1500, home.balance());
    }
}
