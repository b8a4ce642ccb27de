/*
 * Drives the app's shop screens end to end under Robolectric against a local stub server. The
 * @Before step seeds the server with shops and categories for one app id. Each test then launches
 * the root activity and moves to a screen, either by a footer-tab key, by a navigateTo request, or
 * by a click on a view found by walking the view tree. It then polls with AppHost.waitUntil until
 * the expected fragment, texts, map marker or server-side favourite appears. All helpers read the
 * shared activity field, which each test sets by launching or recreating the activity before using
 * them.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.ShopEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shop access (map, contacts), shop search by distance, categories and favourite shops. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * App id under which the stub endpoints keep this test's data and AppSettings keeps the user
     * id, so server lookups and settings lookups must use the same value.
     */
    private static final String APP = "1";
    private RootActivityImpl activity;
    private ShopEndpoints.Shop main, station, harbour;

    /**
     * Rebuilds the stub data before each test: favourites are turned on, shops with their own
     * pages turned off, and the app's shops and categories are cleared. Category 10 then gets two
     * shops and category 20 one, which gives the (2) and (1) counts on the category rows. The
     * three coordinates are far enough apart that their order by distance from a test point is
     * clear.
     */
    @Before
    public void shops() throws Exception {
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShop = true;
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShopCategory = false;
        ShopEndpoints s = server();
        // Clearing first keeps ids and counts independent of shops an earlier test left in the
        // server.
        s.clear(APP);
        s.addCategory(APP, 10, "カフェ");
        s.addCategory(APP, 20, "ベーカリー");
        // Only the head shop gets a postal code, address, phone and hours, which the access tab is
        // expected to show.
        main = s.addShop(APP, 10, "ラクエン本店", 35.6812, 139.7671);
        main.address = "東京都千代田区丸の内1-1";
        main.postalCode = "100-0005";
        main.tel = "0312345678";
        main.officeHours = "10:00-20:00";
        station = s.addShop(APP, 10, "ラクエン駅前店", 35.4660, 139.6223);
        harbour = s.addShop(APP, 20, "ラクエン港店", 34.6937, 135.5023);
    }

    private ShopEndpoints server() {
        return StubServer.endpoints(ShopEndpoints.class);
    }

    /**
     * Fragment now in the activity's main container; null until one has been placed there.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Texts collected from the whole window's decor view, so header and footer texts are included,
     * not just the current screen's.
     */
    private List<String> texts() {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    /**
     * Presses a tab without the footer: a new button set up from the key, with no navigation area,
     * is passed to the activity's move handler. In the tests below, "access" and "search" lead to
     * their screens this way.
     */
    private void tapTab(String key) {
        NavigationButton button = new NavigationButton(activity);
        button.setup(key, NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", button);
    }

    /**
     * Pre-order walk that adds the view and then each descendant in child order, so list order
     * follows layout order; clickable and rowOf rely on this to read rows top to bottom.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Keeps views of the given type or a subclass that have a click listener and whose own
     * visibility is VISIBLE; a parent's visibility is not checked. Order is walk order, so get(0)
     * is the first such view in the layout.
     */
    private List<View> clickable(View root, Class<?> type) {
        List<View> all = new ArrayList<>(), out = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (type.isInstance(v) && v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE) out.add(v);
        return out;
    }

    /**
     * Finds the first TextView in the current screen, not the whole window, whose text equals the
     * string exactly. It then climbs from that view through its parents to the nearest one with a
     * click listener and treats it as the row. Returns null while no such text is shown yet.
     */
    private View rowOf(String text) {
        List<View> all = new ArrayList<>();
        collect(shown().getView(), all);
        for (View v : all) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                for (View p = v; p != null; p = (View) p.getParent()) if (p.hasOnClickListeners()) return p;
            }
        }
        return null;
    }

    /**
     * User id stored for this app, under which the stub server keeps this user's favourites.
     */
    private String usersId() {
        return AppSettings.getInstance(activity).getUserId(APP);
    }

    @Test
    public void theAccessTabShowsTheShopWithItsMapMarker() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("access");
        // Polled rather than checked once, since the screen appears only after the tap has been
        // handled.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment, 8000));
        // the address shows under its postal code (only when both are given)
        String address = main.postalCode + "\n" + main.address;
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains(address), 8000));
        assertTrue(texts().toString(), texts().contains(main.tel));
        assertTrue(texts().toString(), texts().contains(main.officeHours));
        ShopAccessFragment access = (ShopAccessFragment) shown();
        // googleMap is set later than the view, so it is awaited before markers and camera are
        // read.
        assertTrue(AppHost.waitUntil(() -> access.googleMap != null, 8000));
        List<Marker> markers = access.googleMap.getMarkers();
        // One marker for the single shop shown; the marker's latitude and the camera target's
        // longitude must match the shop within 1e-9, and the zoom must be exactly 15.
        assertEquals(1, markers.size());
        assertEquals(main.latitude, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(main.longitude, access.googleMap.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, access.googleMap.getCameraPosition().zoom, 0f);
    }

    @Test
    public void theShopSearchListsEveryShopNearestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and a simulated fix are set before launch, so a
        // position is already there when the search screen asks for one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.70);   // Osaka: the harbour shop is nearest, the head shop farthest
        here.setLongitude(135.50);
        shadowOf(manager).simulateLocation(here);

        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("search");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MainSearchShopFragment, 8000));
        // Waiting for both clickable images keeps the click from landing before the screen has set
        // its listeners.
        assertTrue(AppHost.waitUntil(() -> clickable(shown().getView(), ImageView.class).size() == 2, 8000));
        clickable(shown().getView(), ImageView.class).get(0).performClick();   // the list button
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 8000));
        // Waiting on one name makes sure the list is drawn before the order of names is read.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains(main.name), 8000));
        List<String> t = texts();
        // Order is taken from each name's first index in the window's texts: harbour before
        // station, station before the head shop.
        assertTrue(t.toString(), t.indexOf(harbour.name) < t.indexOf(station.name));
        assertTrue(t.toString(), t.indexOf(station.name) < t.indexOf(main.name));
        // distances in km with two decimals: Osaka to the harbour shop is under a kilometre
        assertEquals(harbour.name, RootActivityImpl.categoryData.getShopList().get(0).getName());
        // Distance kept in the shared category data for the first, nearest shop. From the test
        // point the harbour shop lies about 0.0063° north and 0.0023° east, roughly 0.70 km and
        // 0.21 km, so about 0.73 km. The list should then show "0.73".
        double km = RootActivityImpl.categoryData.getShopList().get(0).getDistance();
        assertTrue(String.valueOf(km), km > 0.5 && km < 1.0);
        assertTrue(t.toString(), t.contains(String.format("%.2f", km)));
    }

    @Test
    public void aCategoryOpensItsShopsAndTheStarAddsAndRemovesAFavourite() throws Exception {
        openCategories();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CategoryFragment, 8000));
        // Each category row reads its name plus a shop count in parentheses, taken from the
        // @Before data.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("カフェ (2)"), 8000));
        assertTrue(texts().toString(), texts().contains("ベーカリー (1)"));

        // The click goes to the row's clickable ancestor, not to the text view.
        rowOf("カフェ (2)").performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains(station.name), 8000));
        assertTrue(texts().contains(main.name));
        // Only category 10's shops are listed, so category 20's harbour shop must be absent.
        assertTrue(!texts().contains(harbour.name));

        // the star of the first row (the head shop) sends the favourite to the server
        List<View> stars = clickable(shown().getView(), ImageView.class);
        // One star per shop row, so two stars for the two shops of the category.
        assertEquals(2, stars.size());
        stars.get(0).performClick();
        // The favourite is checked both on the stub server for this user and in the app's shared
        // cache; each gets its own wait because they may update at different times.
        assertTrue(AppHost.waitUntil(() -> server().favorites(APP, usersId()).contains(main.id), 8000));
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.adCache.getFavoriteIds().contains(main.id), 8000));
        // the lit star takes it away again
        AppHost.waitUntil(() -> clickable(shown().getView(), ImageView.class).size() == 2
                && clickable(shown().getView(), ImageView.class).get(0) != stars.get(0), 3000);
        // The wait above looks for a redrawn list with a new star view in the first row. Its
        // result is not asserted, so after three seconds this click goes to whichever star comes
        // first, which may be the old one.
        clickable(shown().getView(), ImageView.class).get(0).performClick();
        // Removal is confirmed in the same two places as the addition.
        assertTrue(AppHost.waitUntil(() -> !server().favorites(APP, usersId()).contains(main.id), 8000));
        assertTrue(AppHost.waitUntil(() -> !RootActivityImpl.adCache.getFavoriteIds().contains(main.id), 8000));
    }

    @Test
    public void aShopOfTheListShowsItsOwnAddressPhoneAndMarker() throws Exception {
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShopCategory = true;   // shops with their own pages
        // Set before the screens load, so the access screen for the tapped shop shows them. The
        // head shop's phone must then be absent, which shows the tapped shop was opened rather
        // than the default one.
        station.address = "横浜市西区1-1";
        station.tel = "0451112222";
        openCategories();
        // The row is awaited together with the fragment, because rows appear after the screen
        // itself.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CategoryFragment && rowOf("カフェ (2)") != null, 8000));
        rowOf("カフェ (2)").performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment && rowOf(station.name) != null, 8000));
        rowOf(station.name).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains(station.address), 8000));
        assertTrue(texts().toString(), texts().contains(station.tel) && !texts().contains(main.tel));
        ShopAccessFragment access = (ShopAccessFragment) shown();
        // One marker, whose latitude must match the station shop's.
        assertTrue(AppHost.waitUntil(() -> access.googleMap != null && access.googleMap.getMarkers().size() == 1, 8000));
        assertEquals(station.latitude, access.googleMap.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void leavingTheCategoriesAtOnceLeavesTheAppRunning() throws Exception {
        openCategories();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CategoryFragment && shown().getView() != null, 8000));
        // Back is pressed as soon as the category screen has a view, without waiting for its rows.
        activity.onBackPressed();
        AppHost.settle(1000);
        // The check also passes when the container is empty, since null is not a CategoryFragment.
        assertTrue(!(shown() instanceof CategoryFragment));
    }

    @Test
    public void theCategoriesMadeAnewFromSavedStateAreBuiltAgain() throws Exception {
        openCategories();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CategoryFragment && rowOf("カフェ (2)") != null, 8000));
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate builds a new activity object, so the field is replaced by the instance now
        // resumed. next() throws if no activity has reached RESUMED.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // The rows must be back and the loading spinner not visible, so the rebuilt screen has its
        // content rather than staying in a loading state.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CategoryFragment && shown().getView() != null
                && rowOf("カフェ (2)") != null
                && activity.findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE, 8000));
    }

    /**
     * Launches, then asks for the "move_category" move under the settings screen's name with
     * memberToShop false. The move is not awaited here, so callers wait for CategoryFragment
     * themselves.
     */
    private void openCategories() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        Bundle args = new Bundle();
        args.putBoolean("memberToShop", false);
        activity.navigateTo("SettingFragment", "move_category", args);
    }

    @After
    public void singleShop() {
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShopCategory = false;
    }

    @Test
    public void aFavouriteOfAnUnknownShopOrTwiceIsRefused() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("access");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment, 8000));
        Bundle add = new Bundle();
        // FAVORITE_REGIST true asks to add the id and false to remove it; each request is sent
        // under the access screen's name.
        add.putBoolean("FAVORITE_REGIST", true);
        add.putInt("FAVORITE_ID", station.id);
        activity.navigateTo("AccessFragment", "FAVORITE_CHANGE", add);
        // The first add is awaited in the cache, so the duplicate request is sent only after the
        // id is already held.
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.adCache.getFavoriteIds().contains(station.id), 8000));
        activity.navigateTo("AccessFragment", "FAVORITE_CHANGE", add);       // already there
        Bundle unknown = new Bundle();
        unknown.putBoolean("FAVORITE_REGIST", true);
        // An id that no seeded shop has.
        unknown.putInt("FAVORITE_ID", 99999);
        activity.navigateTo("AccessFragment", "FAVORITE_CHANGE", unknown);
        Bundle remove = new Bundle();
        remove.putBoolean("FAVORITE_REGIST", false);
        remove.putInt("FAVORITE_ID", harbour.id);                              // not a favourite
        activity.navigateTo("AccessFragment", "FAVORITE_CHANGE", remove);
        // The refused requests change nothing that could be awaited, so a fixed pause gives them
        // time to be handled before the final check.
        AppHost.settle(1500);
        // Both lists must hold exactly the station id: the duplicate added nothing, the unknown id
        // was not stored, and removing the harbour shop changed nothing.
        assertEquals(List.of(station.id), server().favorites(APP, usersId()));
        assertEquals(List.of(station.id), RootActivityImpl.adCache.getFavoriteIds());
    }

    /** From the launcher start: the access tab, then its ホームページ row. */
    private void openAccessHomepage() throws Exception {
        // Points the head shop's homepage at the stub server so the web screen loads a local page;
        // it is set before launch so the access screen has it.
        main.homepageUrl = "http://127.0.0.1:" + StubServer.PORT + "/web/homepage";
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("access");
        // The row is found by the label from the app's string resources, so the match follows
        // whatever text the resource holds.
        String homepage = activity.getString(R.string.access_homepage);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment && rowOf(homepage) != null, 8000));
        rowOf(homepage).performClick();
    }

    @Test
    public void aMenuTapOverTheHomeOpenedFromTheAccessHomepageOpensOnlyItsScreen() throws Exception {
        openAccessHomepage();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment, 8000));
        ((WebFragment) shown()).onMoveHome();
        // the screens under the home are not built again on the way (the access screen's late build threw)
        Taps.tap(TopFragmentTest.homeMenuButton(activity, NavigationButton.MoveType.MOVE_STAMP));
        // The stamp screen is the one the home's stamp menu button opens.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof StampFragment, 8000));
        AppHost.settle(1000);
        // The fragment back stack must be empty once the stamp screen is up.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theHeaderShowsItsMenuAndMemberButtonsAgainWhenTheAccessHomepageIsLeft() throws Exception {
        openAccessHomepage();
        // Also waits for the activity's static isAppInForeground flag to read false while the web
        // screen is up.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment && !RootActivityImpl.isAppInForeground, 8000));
        NavigationFragment header = activity.homeFragment;
        assertTrue(header.leftButton.isShown());                           // the page's own back button
        Taps.tap(header.leftButton);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment, 8000));
        AppHost.settle(1000);                                              // the access screen builds 400 ms after its view
        // Both header buttons must be shown again once the access screen has finished its delayed
        // build.
        assertTrue(header.leftButton.isShown() && header.rightButton.isShown());
        tapTab("HOME,");                                                   // and on the home that the HOME tab opens
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        // header was read once before leaving, so this checks the same header instance again on
        // the home screen.
        assertTrue(AppHost.waitUntil(() -> header.leftButton.isShown() && header.rightButton.isShown(), 8000));
    }
}
