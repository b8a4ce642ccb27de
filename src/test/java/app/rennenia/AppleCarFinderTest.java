/*
 * Drives the shop search opened by the APPLE_CAR menu move against the stub server, which runs
 * before each test with two shops, in Shibuya and Ueno, each with its own address and category id.
 * A search types a word into the top screen's field, fires the search editor action, then waits
 * for the results fragment; results are read from RootActivityImpl.firstPrefHelper or the
 * navigation controller's shop list. The details tests tap a result row and wait for the address
 * text, which is built after a delay off the main thread. Further tests cover going back during
 * that delay, rebuilding from saved state, nearby map order, the location question's negative
 * answer, and drag colours in the edit list.
 */
package app.rennenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.myshop.FinderScreens;
import app.settings.ShopInfo;
import app.storage.AppSettings;

import com.google.gson.Gson;

import java.util.Arrays;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** Apple-car shop search (menu move APPLE_CAR): code search, a result's details, the nearby map. */
@RunWith(RobolectricTestRunner.class)
public class AppleCarFinderTest {

    /**
     * Reassigned after recreate, because shown() must read the container of the live activity.
     */
    private RootActivityImpl activity;

    @Before
    public void shops() throws Exception {
        // Runs before every test, so the server is up and holds exactly these two shops before any
        // test opens the app.
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        FinderEndpoints.ShopApp shibuya = shops.addShop("Apple Car Shibuya", "", "AC1", 35.66, 139.70);
        shibuya.address = "Shibuya 1-1";
        shibuya.categoryIds = "1";
        FinderEndpoints.ShopApp ueno = shops.addShop("Apple Car Ueno", "", "AC2", 35.71, 139.77);
        ueno.address = "Ueno 2-2";
        ueno.categoryIds = "2";
    }

    private Fragment shown() {
        return FinderScreens.shown(activity);
    }

    /**
     * Waits for the top fragment and its field, then settles 300 ms so pending posted work runs
     * before the field is used.
     */
    private EditText openTop() throws Exception {
        activity = FinderScreens.open(NavigationButton.MoveType.MOVE_APPLE_CAR);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RenneNiaTopFragment
                && FinderScreens.first(shown().getView(), EditText.class) != null, 5000));
        AppHost.settle(300);
        return FinderScreens.first(shown().getView(), EditText.class);
    }

    /**
     * Only the Ueno shop matches the word, so later checks expect one result.
     */
    private void searchUeno() throws Exception {
        EditText input = openTop();
        input.setText("Ueno");
        // The search starts from the keyboard's search action, not from a button tap.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RenneNiaListShopFragment, 5000));
    }

    @Test
    public void codeSearchListsTheShopAndOpensItsDetails() throws Exception {
        searchUeno();
        // Results of this search land in firstPrefHelper's shop list rather than in
        // animationHelper.
        assertEquals(1, RootActivityImpl.firstPrefHelper.getShops().size());
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailFragment, 3000));
        // the details are built off the main thread, then posted
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("Ueno 2-2"), 8000));
    }

    @Test
    public void aPageOpenedFromTheTopIsNotContinuedPastACertificateError() throws Exception {
        openTop();
        activity.openWebPage("http://127.0.0.1:" + StubServer.PORT + "/web/first");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebSearchFragment && ((WebSearchFragment) shown()).webView != null, 5000));
        assertFalse(FinderScreens.proceedsPastACertificateError(((WebSearchFragment) shown()).webView));
    }

    /**
     * The address is built 500 ms after the details view, so backing out at once tests that the
     * late work does not disturb the list.
     */
    @Test
    public void leavingTheDetailsAtOnceReturnsToTheList() throws Exception {
        searchUeno();
        Fragment results = shown();
        RecyclerView list = results.getView().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailFragment, 3000));
        // back before the details, built 500 ms after the view, are shown
        activity.onBackPressed();
        // 1000 ms covers the 500 ms delay, so any late update has run before the check.
        AppHost.settle(1000);
        // An identity check: the same results fragment must come back, not a new one.
        assertTrue(shown() == results);
    }

    @Test
    public void theDetailsMadeAnewFromSavedStateShowTheShop() throws Exception {
        searchUeno();
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 3000));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_shop_frame).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailFragment && AppHost.texts(shown().getView()).contains("Ueno 2-2"), 8000));
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // The new instance is taken from the resumed stage, since the old field now points at a
        // destroyed activity.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopDetailFragment && shown().getView() != null
                && AppHost.texts(shown().getView()).contains("Ueno 2-2"), 8000));
    }

    /**
     * The point 35.72, 139.78 differs from Ueno (35.71, 139.77) by 0.01 in each coordinate and
     * from Shibuya (35.66, 139.70) by 0.06 and 0.08, so Ueno is expected first.
     */
    @Test
    public void nearbyMapShowsShopsFromTheNearest() throws Exception {
        openTop();
        Bundle here = new Bundle();
        here.putDouble("GMO_Latitude", 35.72);
        here.putDouble("GMO_Longitude", 139.78);
        activity.navigateTo("RenneNiaTopFragment", "search_all_app_apple_car_map", here);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RenneNiaMapFragment, 5000));
        assertEquals("Apple Car Ueno", ((ShopInfo) activity.navigationController.getShopList().get(0)).getName());
    }

    @Test
    public void noOnTheLocationQuestionListsShopsFromTheFixedPlace() throws Exception {
        openTop();
        // The drawer entry is found by its string even while the drawer is closed, as withText
        // also searches views that are not shown.
        FinderScreens.withText(shown().getView(), activity.getString(R.string.app_search_drawer_search_list)).performClick();
        // Answering no to the location question makes the list use a fixed place; Shibuya is
        // expected first, so that place lies nearer Shibuya than Ueno.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RenneNiaListShopFragment, 5000));
        assertEquals("Apple Car Shibuya", ((ShopInfo) RootActivityImpl.firstPrefHelper.getShops().get(0)).getName());
    }

    @Test
    public void aDraggedShopIsGreyOnlyWhileHeld() throws Exception {
        openTop();
        // One favourite is enough, since only the first row is dragged; one number again fills
        // every id field.
        ShopInfo shop = new ShopInfo();
        shop.setId(201);
        shop.setShopId(201);
        shop.setAppId(201);
        shop.setName("Apple Car Shibuya");
        AppSettings.getInstance(activity).setFavoriteShopsJson(new Gson().toJson(Arrays.asList(shop)));
        // Opens the edit list directly by its navigation name from the top screen.
        activity.navigateTo("RenneNiaTopFragment", "move_edit_shop_apple_car", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RenneNiaEditShopFragment, 5000));
        RecyclerView list = shown().getView().findViewById(R.id.recycler_view);
        assertArrayEquals(new int[] {Color.LTGRAY, Color.WHITE}, FinderScreens.draggedRowColours(list));
    }
}
