/*
 * Tests the shop-search top screen of the bike-shop app, mainly its drawer entry to the road
 * service. openTop launches the app, sets dataReady, navigates with MOVE_OMISE_SEARCH and waits
 * until a view whose text equals the road-service label resource is in the top's view tree. The
 * tests tap that entry on the first launch and again after the activity is recreated. A third test
 * empties the stored favourites behind the top's back and checks that done on the edit screen
 * leaves the top with no favourites. find walks the view tree and matches the whole text exactly.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.storage.AppSettings;
import com.google.gson.Gson;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bike-shop app's shop search top: its drawer leads to the bike-shop road service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class BikeShopTopTest {

    /**
     * Set by openTop and replaced after recreate, so shown() always reads the current activity.
     */
    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth first; returns the first TextView whose full text equals text. It returns null when
     * none matches, which the polling treats as "not there yet".
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private String openTop() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        activity.dataReady = true; // a bike-shop app (nothing in this app's settings turns the mode on)
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_OMISE_SEARCH;
        activity.handleMove("omise_search", button);
        // The fragment is waited for apart from the label, because the top can be in the container
        // before the drawer entry is in its view tree.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof BikeShopTopFragment, 5000));
        // Read from resources under the ja qualifier and returned, so each test searches for
        // exactly the text the screen shows.
        String label = activity.getString(R.string.bikeshop_drawer_zt_loadservices);
        assertTrue(AppHost.waitUntil(() -> find(shown().getView(), label) != null, 8000));
        return label;
    }

    @Test
    public void theDrawersRoadServiceEntryOpensTheRoadService() throws Exception {
        String label = openTop();
        // The activity's activeFragmentA must be the same instance as the fragment in the
        // container.
        assertTrue(activity.activeFragmentA == shown());
        find(shown().getView(), label).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.roadservice.LoadServiceFragment, 8000));
    }

    @Test
    public void theTopMadeAnewFromSavedStateShowsItsDrawerAgain() throws Exception {
        String label = openTop();
        // e.g. a language change: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate makes a new activity; the resumed one is fetched, and all later lookups go
        // through it.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // The recreated top must build its drawer again, so the label is searched for in the new
        // view tree.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof BikeShopTopFragment && find(shown().getView(), label) != null, 8000));
        // Lets the remaining work on the recreated top run before the tap, so the click reaches
        // the rebuilt entry.
        AppHost.settle(1000);
        find(shown().getView(), label).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.roadservice.LoadServiceFragment, 8000));
    }

    @Test
    public void doneOnAnEmptyFavouritesEditLeavesTheTopEmpty() throws Exception {
        // One favourite is stored before launch, built with the shop helper of the finder test, so
        // the top opens with one entry.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setFavoriteShopsJson(new Gson().toJson(Arrays.asList(app.myshop.OmiseFinderTest.shop(201, "First"))));
        openTop();
        BikeShopTopFragment top = (BikeShopTopFragment) shown();
        // the stored favourites gone since: the edit screen shows none, and its done stores the text "null"
        AppSettings.getInstance(activity).setFavoriteShopsJson("");
        // Opens the favourites edit screen through the route the top itself names as source.
        activity.navigateTo("BikeShopTopFragment", "move_edit_shop_omise_search", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.fensanor.EditShopFragment, 3000));
        // Done is found by its label text, because no reference to the button is at hand.
        find(shown().getView(), "完了").performClick();
        // Done must return to the same top instance rather than a new one.
        assertTrue(AppHost.waitUntil(() -> shown() == top, 3000));
        // The earlier entry must not reappear after the stored text was replaced.
        assertEquals(0, top.favouriteList.getAdapter().getItemCount());
    }
}
