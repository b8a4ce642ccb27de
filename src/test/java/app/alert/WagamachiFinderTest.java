/*
 * Robolectric tests of the search screen that MOVE_WAGAMACHIAPP opens. openTop opens it and waits
 * for its search field; the tests then check a keyword search's results in animationHelper against
 * shops put into StubServer, that a page opened from the top does not proceed past a certificate
 * error, that back closes the app, and that confirming a my-list delete rewrites the favorite
 * shops JSON.
 */
package app.alert;

import static app.myshop.FinderScreens.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.myshop.FinderScreens;
import app.settings.ShopInfo;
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

import java.util.Arrays;

/** Wagamachi app search (menu move WAGAMACHIAPP): keyword search into its own results, my-list delete. */
@RunWith(RobolectricTestRunner.class)
public class WagamachiFinderTest {

    /**
     * Set by openTop and read by shown.
     */
    private RootActivityImpl activity;

    private Fragment shown() {
        return FinderScreens.shown(activity);
    }

    private AppSearchOmiseFragment openTop() throws Exception {
        activity = FinderScreens.open(NavigationButton.MoveType.MOVE_WAGAMACHIAPP);
        // The field appears only once the view is built; the wait's result is not checked here, so
        // the callers' own steps fail if it never shows.
        AppHost.waitUntil(() -> first(shown().getView(), EditText.class) != null, 3000);
        return (AppSearchOmiseFragment) shown();
    }

    @Test
    public void keywordSearchShowsMatchingShopsInTheWagamachiList() throws Exception {
        StubServer.start();
        FinderEndpoints shops = StubServer.endpoints(FinderEndpoints.class);
        shops.clear();
        // Three shops, two of whose names contain "Mori", so the search below should list two.
        shops.addShop("Mori Bakery", "グルメ", "W1", 35.0, 139.0);
        shops.addShop("Mori Clinic", "医療", "W2", 35.0, 139.0);
        shops.addShop("Umi Books", "ショッピング", "W3", 35.0, 139.0);
        AppSearchOmiseFragment top = openTop();
        EditText input = first(top.getView(), EditText.class);
        input.setText("Mori");
        ((View) input.getParent()).performClick();
        // The click on the field's parent above starts the search.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof AppSearchOmiseListFragment, 5000));
        assertEquals(2, RootActivityImpl.animationHelper.getShopItems().size());
        // The second result is Mori Clinic.
        assertEquals("Mori Clinic", ((ShopInfo) RootActivityImpl.animationHelper.getShopItems().get(1)).getName());
    }

    @Test
    public void aPageOpenedFromTheTopIsNotContinuedPastACertificateError() throws Exception {
        openTop();
        // A page served by StubServer, opened while the search top is shown.
        activity.openWebPage("http://127.0.0.1:" + StubServer.PORT + "/web/first");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment && ((WebFragment) shown()).webView != null, 5000));
        assertFalse(FinderScreens.proceedsPastACertificateError(((WebFragment) shown()).webView));
    }

    @Test
    public void backOnTheWagamachiTopClosesTheApp() throws Exception {
        openTop();
        activity.onBackPressed();
        // Back on the top finishes the activity rather than returning to an earlier screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myListDeleteRemovesTheShop() throws Exception {
        openTop();
        ShopInfo a = new ShopInfo();
        a.setAppId(101);
        a.setShopId(101);
        a.setName("Kept");
        ShopInfo b = new ShopInfo();
        b.setAppId(102);
        b.setShopId(102);
        b.setName("Removed");
        // Two favorites, each with matching app and shop ids, stored as Gson JSON.
        AppSettings.getInstance(activity).setFavoriteShopsJson(new Gson().toJson(Arrays.asList(a, b)));
        activity.navigateTo("AppSearchOmiseFragment", "move_my_list_shop", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyListShopFragment, 3000));

        // the row's delete button asks the activity to confirm; yes removes the shop from the my-list
        activity.showRemoveItemDialog("", "delete?", "OK", "Cancel", b);
        // Gives the dialog time to show before its button is pressed.
        AppHost.settle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(500);
        // The stored JSON is read back; only "Kept" should remain.
        ShopInfo[] left = new Gson().fromJson(AppSettings.getInstance(activity).getFavoriteShopsJson(), ShopInfo[].class);
        assertEquals(1, left.length);
        assertEquals("Kept", left[0].getName());
    }
}
