/*
 * A single Robolectric scenario. After launch, the stub server gets one category and two shops for
 * the app's id, and each shop is registered as a favourite through the app's own FAVORITE_CHANGE
 * navigation. The test then opens the flyer list, checks the row order and which row shows a page
 * button, and follows that button to a WebFragment. first and all flatten the view tree
 * depth-first so widgets can be found by class.
 */
package app.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.WebFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.ShopEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

/** The favourite shops' flyer list (MOVE_AD, page key fav_flyer): newest first, each row opens its shop's page. */
@RunWith(RobolectricTestRunner.class)
public class CtcFavoriteTest {
    private RootActivityImpl activity;

    @Test
    public void theFlyerListShowsTheFavouriteShopsAndOpensAShopsPage() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String app = activity.appId;
        // The stub keys favourites by app id and user id, so the registration wait below needs
        // this app's user id from settings.
        String usersId = AppSettings.getInstance(activity).getUserId(app);
        ShopEndpoints shops = StubServer.endpoints(ShopEndpoints.class);
        shops.clear(app);
        shops.addCategory(app, 10, "店舗");
        ShopEndpoints.Shop north = shops.addShop(app, 10, "生協 北店", 35.0, 139.0);
        // Only north gets an extension2 URL, pointing back at the stub server, so only its row is
        // expected to show a page button.
        north.extension2 = "http://127.0.0.1:" + StubServer.PORT + "/web/flyer/north";
        ShopEndpoints.Shop south = shops.addShop(app, 10, "生協 南店", 35.1, 139.1);
        // the member ticks both shops as favourites, north first (the app's own request)
        for (ShopEndpoints.Shop s : new ShopEndpoints.Shop[]{north, south}) {
            Bundle b = new Bundle();
            b.putBoolean("FAVORITE_REGIST", true);
            b.putInt("FAVORITE_ID", s.id);
            activity.navigateTo("FavoriteShopFragment", "FAVORITE_CHANGE", b);
            // Each registration is awaited before the next one starts, which keeps north strictly
            // older than south; the newest-first check below depends on that order.
            assertTrue(AppHost.waitUntil(() -> shops.favorites(app, usersId).contains(s.id), 5000));
        }

        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_AD;
        activity.handleMove("fav_flyer", button);
        // Waits up to 8000 ms for both the fragment and south's name among its texts, since the
        // fragment can appear before its rows do.
        boolean listed = AppHost.waitUntil(() -> activity.currentFragment instanceof CtcFavoriteFragment
                && AppHost.texts(activity.currentFragment.getView()).contains("生協 南店"), 8000);
        // The failure message includes the current fragment and the ids in
        // RootActivityImpl.adCache, to tell a wrong screen from an empty favourite list.
        assertTrue(activity.currentFragment + " favourites " + RootActivityImpl.adCache.getFavoriteIds(), listed);
        // the newest favourite stands first; only a shop with a page shows its button
        ListView rows = first(activity.currentFragment.getView(), ListView.class);
        assertEquals(2, rows.getAdapter().getCount());
        // Rows are built straight from the adapter with no recycled view, so the check does not
        // depend on what the ListView has laid out.
        View newest = rows.getAdapter().getView(0, null, rows);
        View oldest = rows.getAdapter().getView(1, null, rows);
        assertEquals("生協 南店", ((TextView) newest.findViewById(R.id.ctc_shop_name)).getText().toString());
        assertEquals("生協 北店", ((TextView) oldest.findViewById(R.id.ctc_shop_name)).getText().toString());
        // South has no page URL, so its button is INVISIBLE, which keeps its space in the row,
        // rather than GONE.
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.ctc_shop_button).getVisibility());
        Button open = (Button) oldest.findViewById(R.id.ctc_shop_button);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof WebFragment, 5000));
        // The opened page must receive north's extension2 unchanged under MOVE_URL.
        assertEquals(north.extension2, activity.currentFragment.getArguments().getString("MOVE_URL"));
    }

    /**
     * Returns the first match in depth-first pre-order, including the root itself. With no match,
     * the test fails with an AssertionError rather than getting null.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        List<View> all = new ArrayList<>();
        all(v, all);
        for (View x : all) if (type.isInstance(x)) return type.cast(x);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void all(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }
}
