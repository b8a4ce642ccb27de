/*
 * Robolectric tests of the shop search that MOVE_OMISE_SEARCH opens, run against StubServer with
 * three shops set up before each test. Most tests start from openTop, search by code or category,
 * wait for ShopSearchListFragment through results, and tap a row into the details; helpers open
 * the details with images, open the nearby map, drag a view, or go back before a screen's delayed
 * build. Screens build their views after a worker delay, so the tests wait with AppHost.waitUntil
 * or settle rather than reading views at once. Some tests set activity fields directly to reach
 * the paths that read them.
 */
package app.fensanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.myshop.FinderScreens.first;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.myshop.FinderScreens;
import app.settings.ShopInfo;
import app.storage.AppSettings;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.FinderEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import navigation.NavigationButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Shop search (menu move OMISE_SEARCH): code search into the result list, its empty-input rule,
 * the category search, a result's details and reserve page, the nearby map and the guide pager.
 */
@RunWith(RobolectricTestRunner.class)
public class FensaNorFinderTest {

    /**
     * Set by openTop, openNearbyMap or the tests that open the screen themselves; replaced after
     * recreate.
     */
    private RootActivityImpl activity;
    /**
     * The StubServer endpoints that serve the shops; tests may clear and refill them.
     */
    private FinderEndpoints shops;

    /**
     * Shops S10, S20 and S30 sit on longitude 139.0 at latitudes 35.00, 35.01 and 35.02, with
     * category strings "1", "2+3" and "3"; favorites are emptied so the top starts with none.
     */
    @Before
    public void shops() throws Exception {
        StubServer.start();
        shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        shop("Yu Spa", "S10", "1", 35.00);
        shop("Mori Onsen", "S20", "2+3", 35.01);
        shop("Umi Sauna", "S30", "3", 35.02);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setFavoriteShopsJson("");
    }

    /**
     * Adds a shop whose address is its name plus " 1-2-3" and whose phone is built from its code:
     * "S20" drops the S and gives "03-0000-2000".
     */
    private void shop(String name, String code, String categories, double lat) {
        FinderEndpoints.ShopApp s = shops.addShop(name, "", code, lat, 139.0);
        s.categoryIds = categories;
        s.address = name + " 1-2-3";
        s.phone = "03-0000-" + code.substring(1) + "00";
    }

    private Fragment shown() {
        return FinderScreens.shown(activity);
    }

    private EditText openTop() throws Exception {
        // Opened without waiting; the assert below waits for the top and its field.
        activity = FinderScreens.open(NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        // the kind of app (a shop-search app: omiseapp images) is a flag nothing in the tree sets yet
        activity.isBookmarkMode = true;
        assertTrue(AppHost.waitUntil(() -> shown() instanceof FensaNorTopFragment && first(shown().getView(), EditText.class) != null, 5000));
        AppHost.settle(1000); // the screens build their views after a 500-700 ms worker sleep
        return first(shown().getView(), EditText.class);
    }

    private RecyclerView results() throws Exception {
        // Waits for the results screen, then up to 3 s for row 0 to be bound; that second wait is
        // not checked, so tests that need a row read it themselves.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopSearchListFragment, 5000));
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000);
        return list;
    }

    @Test
    public void codeSearchListsTheShopAndOpensItsDetailsAndReservePage() throws Exception {
        EditText input = openTop();
        // the code field lies below the screen's navigation bar, not under it
        int[] field = new int[2], nav = new int[2];
        input.getLocationOnScreen(field);
        View bar = shown().getView().findViewById(R.id.navigation);
        bar.getLocationOnScreen(nav);
        assertTrue(field[1] + " < " + (nav[1] + bar.getHeight()), field[1] >= nav[1] + bar.getHeight());
        input.setText("S20");
        // The IME search action on the field starts the code search.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = results();
        // Only S20 matches, so the list has one row.
        assertEquals(1, list.getAdapter().getItemCount());
        // The found shops are read from firstCacheHelper, whose first entry is the hit.
        ShopInfo hit = (ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(0);
        assertEquals("Mori Onsen", hit.getName());

        // Tapping the row's frame opens the registered details.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsRegisteredFragment, 3000));
        // the details are built off the main thread, then posted
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));
        // The phone that shop built for S20.
        assertTrue(AppHost.texts(shown().getView()).contains("03-0000-2000"));

        // Opening the shop's URL must show WebFragment with that URL as MOVE_URL.
        activity.openWebPage(hit.getUrl());
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment, 3000));
        assertEquals(hit.getUrl(), shown().getArguments().getString("MOVE_URL"));
    }

    @Test
    public void aShopWithNoCategoryShowsItsDetails() throws Exception {
        // A fourth shop with an empty category string, found by its code S40.
        shop("Kawa Yu", "S40", "", 35.03);
        EditText input = openTop();
        input.setText("S40");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = results();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsRegisteredFragment, 3000));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("Kawa Yu 1-2-3"), 8000));
        // and as unregistered
        android.os.Bundle args = new android.os.Bundle();
        // The same shop is then opened as unregistered, through the navigation action named by the
        // result rows' adapter, passed as SHOP.
        args.putSerializable("SHOP", (ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(0));
        activity.navigateTo("ShopOmise2Adapter", "move_shop_details_not_registered", args);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsFragment && AppHost.texts(shown().getView()).contains("Kawa Yu 1-2-3"), 8000));
    }

    @Test
    public void aShopsImagesShowWithOneDotEach() throws Exception {
        // With two images the pager has two pages and the page control two dots.
        View details = openDetailsWithImages(2, false).getView();
        assertEquals(2, first(details, androidx.viewpager.widget.ViewPager.class).getAdapter().getCount());
        assertEquals(2, first(details, jp.gartador.rakuen.common.method.PageControl.class).getChildCount());
    }

    @Test
    public void leavingTheDetailsStopsTheirAutoScroll() throws Exception {
        ShopDetailsRegisteredFragment details = openDetailsWithImages(3, true);
        // Back leaves the details; after 500 ms the handler must hold no pending r.
        activity.onBackPressed();
        AppHost.settle(500);
        assertFalse(details.hander.hasCallbacks(details.r));
    }

    @Test
    public void aTapAfterADragLeavesOneAutoScroll() throws Exception {
        ShopDetailsRegisteredFragment details = openDetailsWithImages(3, true);
        View pager = first(details.getView(), androidx.viewpager.widget.ViewPager.class);
        // A drag from 80% to 20% of the width, then a tap with no move.
        drag(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.2f);
        long t = android.os.SystemClock.uptimeMillis(); // then a tap, with no move
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // the step that the drag's release posted is the only one pending
        details.hander.removeCallbacks(details.r);
        // With r removed, hasMessages(0) is false only if no other posted runnable is pending,
        // which shows the tap added no second step.
        assertFalse(details.hander.hasMessages(0));
    }

    /**
     * Searches "S20" and opens the shop's details with its first n (2 or 3) images, which the
     * stand-in server does not serve; with auto-scroll on, lets its first step (550 ms) run.
     */
    private ShopDetailsRegisteredFragment openDetailsWithImages(int n, boolean autoScroll) throws Exception {
        EditText input = openTop();
        activity.autoScrollEnabled = autoScroll; // a flag nothing in the tree sets yet
        activity.currentTabIndex = 3000;         // the wait between later steps
        input.setText("S20");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = results();
        ShopInfo hit = (ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(0);
        String image = "http://127.0.0.1:" + StubServer.PORT + "/image_request/id/";
        // The image URLs are set on the cached ShopInfo before the tap opens its details; each is
        // the base plus its number, ending in "/id/1", "/id/2" or "/id/3".
        hit.setImageUrl1(image + 1);
        hit.setImageUrl2(image + 2);
        // For n of 2 the third URL is empty, leaving two images.
        hit.setImageUrl3(n > 2 ? image + 3 : "");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsRegisteredFragment
                && AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));
        ShopDetailsRegisteredFragment details = (ShopDetailsRegisteredFragment) shown();
        // Runs the main looper 600 ms ahead, past the first auto-scroll step at 550 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // isAutoScrolling must match the flag set above.
        assertEquals(autoScroll, details.isAutoScrolling);
        return details;
    }

    @Test
    public void aShopsDetailsOpenWithNoKindOfAppSet() throws Exception {
        EditText input = openTop();
        activity.isBookmarkMode = false; // as shipped: no kind flag set, so no category icon folder
        input.setText("S20");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = results();
        ShopInfo hit = (ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsRegisteredFragment, 3000));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));

        android.os.Bundle args = new android.os.Bundle();
        args.putSerializable("SHOP", hit);
        // Opens the unregistered details from the map's source name with the same hit.
        activity.navigateTo("FensaNorMapFragment", "move_shop_details_not_registered", args);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsFragment, 3000));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));
    }

    @Test
    public void doneOnAnEmptyFavouritesEditLeavesTheTopEmpty() throws Exception {
        openTop();
        FensaNorTopFragment top = (FensaNorTopFragment) shown();
        // Edit, then done with no favorites; the top's list must stay at zero rows.
        top.editButton.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof EditShopFragment, 3000));
        ((EditShopFragment) shown()).doneButton.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof FensaNorTopFragment, 3000));
        assertEquals(0, top.favouriteList.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheTopAtOnceLeavesTheAppRunning() throws Exception {
        // Opened without openTop, so the move below lands before the top's build.
        activity = FinderScreens.open(NavigationButton.MoveType.MOVE_OMISE_SEARCH);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof FensaNorTopFragment && shown().getView() != null, 5000));
        // the home tab before the top's build, 700 ms after the view, has run
        NavigationButton home = new NavigationButton(activity);
        home.move = NavigationButton.MoveType.MOVE_HOME;
        // handleMove with MOVE_HOME's name switches to the home tab.
        activity.handleMove(home.move.name(), home);
        // 1000 ms lets the top's delayed build come due; the app must still run and the top must
        // be gone.
        AppHost.settle(1000);
        assertTrue(!(shown() instanceof FensaNorTopFragment));
    }

    @Test
    public void theTopMadeAnewFromSavedStateIsBuiltAgain() throws Exception {
        openTop();
        // e.g. a language change: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate replaces the activity, so the resumed one is fetched from the lifecycle
        // monitor.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // The new top must build its field again.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof FensaNorTopFragment && first(shown().getView(), EditText.class) != null, 5000));
    }

    @Test
    public void leavingTheCategorySearchAtOnceReturnsToTheTop() throws Exception {
        openTop();
        Fragment top = shown();
        // Opens the category search, then goes back before its build.
        activity.navigateTo("FensaNorListShopFragment", "move_advanced_search", null);
        backBeforeTheBuild(OmiseAdvancedSearchFragment.class, top);
    }

    @Test
    public void leavingTheDetailsAtOnceReturnsToTheResults() throws Exception {
        EditText input = openTop();
        input.setText("S20");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = results();
        Fragment found = shown();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        backBeforeTheBuild(ShopDetailsRegisteredFragment.class, found);
    }

    @Test
    public void leavingAnUnregisteredShopsDetailsAtOnceReturnsToTheResults() throws Exception {
        Fragment found = openAnUnregisteredShopsDetails();
        backBeforeTheBuild(ShopDetailsFragment.class, found);
    }

    @Test
    public void anUnregisteredShopsDetailsMadeAnewFromSavedStateShowTheShop() throws Exception {
        openAnUnregisteredShopsDetails();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsFragment && AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));
        // e.g. a language change: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // After recreate the unregistered details rebuild from saved state and must still show the
        // shop's address.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsFragment && AppHost.texts(shown().getView()).contains("Mori Onsen 1-2-3"), 8000));
    }

    /** Waits for the screen's view, then goes back before its build, posted 500 ms after the view, has run. */
    private void backBeforeTheBuild(Class<?> screen, Fragment previous) throws Exception {
        // Waits until the screen and its view exist, then goes back at once.
        assertTrue(AppHost.waitUntil(() -> screen.isInstance(shown()) && shown().getView() != null, 3000));
        activity.onBackPressed();
        // 1000 ms covers the 500 ms build; the earlier screen must be the very same instance.
        AppHost.settle(1000);
        assertTrue(shown() == previous);
    }

    /** Searches "S20" and opens the first shop's details as unregistered; returns the results screen. */
    private Fragment openAnUnregisteredShopsDetails() throws Exception {
        EditText input = openTop();
        input.setText("S20");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        results();
        Fragment found = shown();
        android.os.Bundle args = new android.os.Bundle();
        args.putSerializable("SHOP", (ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(0));
        activity.navigateTo("ShopOmise2Adapter", "move_shop_details_not_registered", args);
        return found;
    }

    @Test
    public void anEmptyCodeIsRefused() throws Exception {
        EditText input = openTop();
        // Two spaces count as no input: the top stays and the no-input alert shows.
        input.setText("  ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle(1000); // the screens build their views after a 500-700 ms worker sleep
        assertTrue(shown() instanceof FensaNorTopFragment);
        assertEquals(activity.getString(R.string.app_search_no_input_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void categorySearchFindsShopsOfTheChosenCategories() throws Exception {
        openTop();
        activity.navigateTo("FensaNorListShopFragment", "move_advanced_search", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof OmiseAdvancedSearchFragment, 3000));
        AppHost.settle(1000); // the screens build their views after a 500-700 ms worker sleep
        GridView grid = first(shown().getView(), GridView.class);
        // Two of the three shops are expected, with Umi Sauna at index 1.
        grid.performItemClick(null, 2, 0); // the third category
        shown().getView().findViewById(R.id.search).performClick();
        results();
        assertEquals(2, RootActivityImpl.firstCacheHelper.getShopList().size());
        assertEquals("Umi Sauna", ((ShopInfo) RootActivityImpl.firstCacheHelper.getShopList().get(1)).getName());
    }

    @Test
    public void nearbyMapShowsShopsFromTheNearest() throws Exception {
        openNearbyMap();
        // All three shops are listed from the nearest: Umi Sauna at 35.02 is closest to 35.03.
        assertEquals(3, activity.navigationController.getShopList().size());
        assertEquals("Umi Sauna", ((ShopInfo) activity.navigationController.getShopList().get(0)).getName());
    }

    /** Opens the map of the shops near 35.03, 139.0 from the top. */
    private void openNearbyMap() throws Exception {
        openTop();
        android.os.Bundle here = new android.os.Bundle();
        // The position is passed as GMO_Latitude and GMO_Longitude.
        here.putDouble("GMO_Latitude", 35.03);
        here.putDouble("GMO_Longitude", 139.0);
        activity.navigateTo("FensaNorTopFragment", "search_all_app_omise_search_map", here);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof FensaNorMapFragment, 5000));
    }

    @Test
    public void theMapOfOneShopOpensItsDetailsOnceOnADrag() throws Exception {
        // One shop only, at the map's own latitude.
        shops.clear();
        shop("Yu Spa", "S10", "1", 35.03);
        openNearbyMap();
        Fragment map = shown();
        // Runs the looper 1000 ms so the pager, added 300 ms after the markers, exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the pager comes 300 ms after the markers
        AppHost.settle(500);
        // No details have opened on their own.
        assertTrue(shown() == map);
        // a drag on the one shop's page opens its details, once: one back returns to the map
        View pager = map.getView().findViewById(R.id.viewpager);
        // The drag must open the details exactly once, so a single back returns to the map.
        drag(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.2f);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailsRegisteredFragment, 3000));
        activity.onBackPressed();
        AppHost.settle(500);
        assertTrue(shown() == map);
    }

    /** Drags across the view at half its height, from x0 to x1 in four moves. */
    private static void drag(View v, float x0, float x1) {
        // For a width of 100 from 80 to 20, the moves go to 65, 50, 35 and 20, 10 ms apart, with
        // the release at 50 ms.
        float y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void yesOnTheLocationQuestionAsksForTheLocationPermission() throws Exception {
        openTop();
        // Taps the nearby-search text, which asks a question, and presses yes.
        FinderScreens.withText(shown().getView(), activity.getString(R.string.app_search_drawer_search_list)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        // yes asks for the permission; it does not search from the fixed place that no stands for
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The last permission request must be fine location, and the top stays shown.
        assertTrue(shown() instanceof FensaNorTopFragment);
    }

    @Test
    public void theGuideShowsItsPages() throws Exception {
        openTop();
        activity.navigateTo("FensaNorTopFragment", "move_guide_omise_search_fragment", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof GuideFragment, 3000));
        AppHost.settle(1000); // the screens build their views after a 500-700 ms worker sleep
        androidx.viewpager.widget.ViewPager pager = first(shown().getView(), androidx.viewpager.widget.ViewPager.class);
        // The guide pager has seven pages.
        assertEquals(7, pager.getAdapter().getCount());
    }

    @Test
    public void theGuideShowsOnePageIndicator() throws Exception {
        openTop();
        activity.navigateTo("FensaNorTopFragment", "move_guide_omise_search_fragment", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof GuideFragment, 3000));
        AppHost.settle(1000);
        android.view.ViewGroup frame = shown().getView().findViewById(R.id.guide_frame);
        int indicators = 0;
        // Counts the PageControlView children of guide_frame; exactly one indicator is expected.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof jp.gartador.rakuen.common.method.PageControlView) indicators++;
        }
        assertEquals(1, indicators);
    }
}
