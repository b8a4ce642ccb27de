/*
 * Drives the shop search screens opened by the SHOPCODE menu move in Robolectric, against a local
 * stub server that tests needing results seed with shops first. Each test opens the app through
 * FinderScreens.open, acts on views, and waits with AppHost.waitUntil until the fragment shown in
 * the container changes. Results are checked on the shared shop list in
 * RootActivityImpl.animationHelper, on the shown fragment's arguments and on its adapter. My-list
 * tests write favourites JSON into AppSettings before opening the list, so that setup must come
 * before navigation. The private helpers walk view trees depth first to find rows and buttons that
 * carry no ids.
 */
package app.myshop;

import static app.myshop.FinderScreens.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.ShopInfo;
import app.shopedit.ItemTouchAdapter;
import app.storage.AppSettings;

import com.google.gson.Gson;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Omise-app shop search (menu move SHOPCODE): code search, its empty-input rule, paged results,
 * the category dialog, the shop's page in the Omise browser, and the my-list reorder.
 */
@RunWith(RobolectricTestRunner.class)
public class OmiseFinderTest {

    /**
     * Set by openTop, so every test must open the app before calling shown() or the helpers that
     * read it.
     */
    private RootActivityImpl activity;

    /**
     * Read again on each call, so a wait can see one fragment replacing another in the container.
     */
    private Fragment shown() {
        return FinderScreens.shown(activity);
    }

    /**
     * The search screen is added after the move, so this waits up to 3 s for its text field; the
     * cast throws if any other fragment is shown instead.
     */
    private SearchOmiseFragment openTop() throws Exception {
        activity = FinderScreens.open(NavigationButton.MoveType.MOVE_SHOPCODE);
        AppHost.waitUntil(() -> first(shown().getView(), EditText.class) != null, 3000);
        return (SearchOmiseFragment) shown();
    }

    /**
     * Taps the field's parent view rather than the field itself; the tests below expect that tap
     * to start the search.
     */
    private void search(SearchOmiseFragment top, String word) throws Exception {
        EditText input = first(top.getView(), EditText.class);
        input.setText(word);
        ((View) input.getParent()).performClick();
    }

    @Test
    public void codeSearchShowsTheMatchingShop() throws Exception {
        // The server must be up before openTop so the app's requests reach it; clear drops any
        // shops an earlier test added, so the counts below start from the two seeded here.
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        shops.addShop("Cafe Mori", "グルメ", "A100", 35.0, 139.0);
        shops.addShop("Hair Sora", "ビューティ", "B200", 35.1, 139.1);
        SearchOmiseFragment top = openTop();
        // Only B200 matches, so exactly one hit is expected: Hair Sora, in both the shared list
        // and the adapter, with TYPE "search_word".
        search(top, "B200");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        assertEquals(1, RootActivityImpl.animationHelper.getShopList().size());
        ShopInfo hit = (ShopInfo) RootActivityImpl.animationHelper.getShopList().get(0);
        assertEquals("Hair Sora", hit.getName());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("search_word", shown().getArguments().getString("TYPE"));
    }

    @Test
    public void anEmptyCodeIsRefusedAndNothingIsSearched() throws Exception {
        // No server is started here, since the rule under test is that blank input never gets as
        // far as a search.
        SearchOmiseFragment top = openTop();
        // Three spaces count as empty input, so the text is blank after trimming rather than only
        // when it has length zero.
        search(top, "   ");
        // A fixed wait rather than waitUntil, because the check is that nothing changes: the
        // search screen stays and an alert carries the app_search_no_input message.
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
        // PAGE_SIZE + 3 shops, so the first page is full and the second holds 3; latitudes step by
        // 0.01 so each shop has its own position.
        for (int i = 0; i < FinderEndpoints.PAGE_SIZE + 3; i++) {
            shops.addShop("Shop " + i, "グルメ", "C" + i, 35.0 + i * 0.01, 139.0);
        }
        openTop();
        // Goes straight to the all-shops search by its navigation name instead of tapping the GPS
        // button.
        activity.navigateTo("AppSearchOmiseFragment", "search_all_app_omise", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        assertEquals(FinderEndpoints.PAGE_SIZE, RootActivityImpl.animationHelper.getShopList().size());
        // scrolling to the end asks for the next page
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        // Moves to the last row of the first page, then calls each scroll listener by hand with dy
        // 10, a downward move, so the paging listener sees the end and fetches the rest.
        list.scrollToPosition(FinderEndpoints.PAGE_SIZE - 1);
        for (RecyclerView.OnScrollListener l : listeners(list)) l.onScrolled(list, 0, 10);
        // After the second page the shared list should hold all PAGE_SIZE + 3 shops; it is
        // appended to, not replaced.
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.animationHelper.getShopList().size() == FinderEndpoints.PAGE_SIZE + 3, 5000));
    }

    @Test
    public void theCategoryDialogSearchesTheChosenCategory() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        shops.addShop("Cafe Mori", "グルメ", "A100", 35.0, 139.0);
        shops.addShop("Hair Sora", "ビューティ", "B200", 35.1, 139.1);
        shops.addShop("Deli Umi", "グルメ", "A300", 35.2, 139.2);
        SearchOmiseFragment top = openTop();
        // the top's two buttons: category (the dialog) and GPS
        LinearLayout buttons = twoButtonRow(top.getView());
        buttons.getChildAt(0).performClick();
        assertTrue(AppHost.waitUntil(() -> top.genreDialog != null && top.genreDialog.getDialog() != null, 3000));
        View dialog = top.genreDialog.getDialog().getWindow().getDecorView();
        dialog.findViewById(6).performClick(); // グルメ
        // The dialog's buttons carry no ids, so every id-less clickable view is collected in
        // depth-first order and the last one is tapped.
        List<View> taps = new ArrayList<>();
        clickables(dialog, taps);
        taps.get(taps.size() - 1).performClick(); // 検索
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        assertEquals("industry_category", shown().getArguments().getString("TYPE"));
        // Two of the three seeded shops share the chosen category; Deli Umi was added after Cafe
        // Mori, so it is expected second, in seeding order.
        assertEquals(2, RootActivityImpl.animationHelper.getShopList().size());
        assertEquals("Deli Umi", ((ShopInfo) RootActivityImpl.animationHelper.getShopList().get(1)).getName());
    }

    @Test
    public void aResultsShopImageOpensItsPageInTheOmiseBrowser() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        // addShop returns the stub's record, whose url the opened page must carry in its MOVE_URL
        // argument.
        FinderEndpoints.ShopApp cafe = shops.addShop("Cafe Mori", "グルメ", "A100", 35.0, 139.0);
        search(openTop(), "A100");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 5000));
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        // Rows are bound only after layout, so the holder at position 0 is awaited before its
        // image is tapped.
        assertTrue(AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_shop).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment, 3000));
        assertEquals(cafe.url, shown().getArguments().getString("MOVE_URL"));
    }

    @Test
    public void aShopPageIsNotContinuedPastACertificateError() throws Exception {
        openTop();
        // A plain http page on the stub server; the certificate error is raised by hand inside
        // FinderScreens, not by the connection.
        activity.openWebPage("http://127.0.0.1:" + StubServer.PORT + "/web/first");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment && ((WebFragment) shown()).webView != null, 5000));
        // False means proceed was never called, even after the warning's positive button was
        // tapped.
        assertFalse(FinderScreens.proceedsPastACertificateError(((WebFragment) shown()).webView));
    }

    @Test
    public void myListReorderIsSavedWhenDone() throws Exception {
        openTop();
        // Favourites are written after openTop, which supplies the activity as context, and before
        // openMyListEdit, so that the list loads these two shops.
        AppSettings.getInstance(activity).setFavoriteShopsJson(new Gson().toJson(Arrays.asList(shop(201, "First"), shop(202, "Second"))));
        openMyListEdit();
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        // a drag on the handle reaches the adapter as one-step moves
        ((ItemTouchAdapter) list.getAdapter()).onItemMove(0, 1);
        withText(shown().getView(), "完了").performClick();
        // Gives the save time to run before the stored JSON is read back and checked in its new
        // order.
        AppHost.settle(300);
        ShopInfo[] saved = new Gson().fromJson(AppSettings.getInstance(activity).getFavoriteShopsJson(), ShopInfo[].class);
        assertEquals("Second", saved[0].getName());
        assertEquals("First", saved[1].getName());
    }

    @Test
    public void aDraggedShopIsGreyOnlyWhileHeld() throws Exception {
        openTop();
        AppSettings.getInstance(activity).setFavoriteShopsJson(new Gson().toJson(Arrays.asList(shop(201, "First"), shop(202, "Second"))));
        openMyListEdit();
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        // LTGRAY while the row is held in the drag state, WHITE once clearView runs after release.
        assertArrayEquals(new int[] {Color.LTGRAY, Color.WHITE}, FinderScreens.draggedRowColours(list));
    }

    @Test
    public void doneOnAnEmptyMyListLeavesItEmpty() throws Exception {
        openTop();
        // An empty string stands for no saved favourites; done must then return to the my list
        // with zero rows.
        AppSettings.getInstance(activity).setFavoriteShopsJson("");
        openMyListEdit();
        withText(shown().getView(), "完了").performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyListShopFragment, 3000));
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Opens the my list, then its edit screen, as their buttons do. */
    private void openMyListEdit() throws Exception {
        // Each step waits for its fragment, since the edit screen is opened from the my list.
        activity.navigateTo("AppSearchOmiseFragment", "move_my_list_shop", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyListShopFragment, 3000));
        activity.navigateTo("MyListShopFragment", "move_edit_shop", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof EditShopFragment, 3000));
    }

    /**
     * One number fills id, shopId and appId, so a shop built here matches itself by whichever id
     * the app compares.
     */
    public static ShopInfo shop(int id, String name) {
        ShopInfo s = new ShopInfo();
        s.setId(id);
        s.setShopId(id);
        s.setAppId(id);
        s.setName(name);
        return s;
    }

    /**
     * Depth first and parent before children, so an outer matching row wins over a nested one;
     * returns null when no row matches.
     */
    private static LinearLayout twoButtonRow(View v) {
        if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount() == 2
                && ((LinearLayout) v).getChildAt(0) instanceof ImageView && ((LinearLayout) v).getChildAt(0).hasOnClickListeners()) {
            return (LinearLayout) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                LinearLayout found = twoButtonRow(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickables(View v, List<View> out) {
        // Only views with no id and a click listener are kept; a group is added before its
        // children, so the list is in tree pre-order.
        if (v.getId() == View.NO_ID && v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickables(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static TextView withText(View v, String text) {
        // contentEquals compares the characters of the CharSequence directly; a null result makes
        // the caller's performClick throw, failing the test when the label is absent.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<RecyclerView.OnScrollListener> listeners(RecyclerView list) throws Exception {
        // RecyclerView keeps its scroll listeners in this private field, read by reflection; the
        // list is copied so listeners that add or remove themselves while being called do not
        // break the loop.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListeners");
        f.setAccessible(true);
        return new java.util.ArrayList<>((java.util.List<RecyclerView.OnScrollListener>) f.get(list));
    }
}
