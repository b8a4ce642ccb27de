package app.myshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ShopItem;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.FinderEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Omise-app shop search (menu move SHOPCODE): code search, its empty-input rule, paged results. */
@RunWith(RobolectricTestRunner.class)
public class OmiseFinderTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private SearchOmiseFragment openTop() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_SHOPCODE;
        activity.handleMove("shopcode", button);
        AppHost.waitUntil(() -> first(shown().getView(), EditText.class) != null, 3000);
        return (SearchOmiseFragment) shown();
    }

    private void search(SearchOmiseFragment top, String word) throws Exception {
        EditText input = first(top.getView(), EditText.class);
        input.setText(word);
        ((View) input.getParent()).performClick();
    }

    @Test
    public void codeSearchShowsTheMatchingShop() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        shops.addShop("Cafe Mori", "グルメ", "A100", 35.0, 139.0);
        shops.addShop("Hair Sora", "ビューティ", "B200", 35.1, 139.1);
        SearchOmiseFragment top = openTop();
        search(top, "B200");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        assertEquals(1, RootActivityImpl.animationHelper.getShopList().size());
        ShopItem hit = (ShopItem) RootActivityImpl.animationHelper.getShopList().get(0);
        assertEquals("Hair Sora", hit.getName());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("search_word", shown().getArguments().getString("TYPE"));
    }

    @Test
    public void anEmptyCodeIsRefusedAndNothingIsSearched() throws Exception {
        SearchOmiseFragment top = openTop();
        search(top, "   ");
        AppHost.settle(500);
        assertTrue(shown() instanceof SearchOmiseFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_search_no_input), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void gpsSearchPagesThroughEveryShop() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        for (int i = 0; i < FinderEndpoints.PAGE_SIZE + 3; i++) {
            shops.addShop("Shop " + i, "グルメ", "C" + i, 35.0 + i * 0.01, 139.0);
        }
        openTop();
        activity.navigateTo("AppSearchOmiseFragment", "search_all_app_omise", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        assertEquals(FinderEndpoints.PAGE_SIZE, RootActivityImpl.animationHelper.getShopList().size());
        // scrolling to the end asks for the next page
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        list.scrollToPosition(FinderEndpoints.PAGE_SIZE - 1);
        for (RecyclerView.OnScrollListener l : listeners(list)) l.onScrolled(list, 0, 10);
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.animationHelper.getShopList().size() == FinderEndpoints.PAGE_SIZE + 3, 5000));
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<RecyclerView.OnScrollListener> listeners(RecyclerView list) throws Exception {
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        return new java.util.ArrayList<>((java.util.List<RecyclerView.OnScrollListener>) f.get(list));
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (v == null) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
