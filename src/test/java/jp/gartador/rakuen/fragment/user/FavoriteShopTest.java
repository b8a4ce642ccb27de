package jp.gartador.rakuen.fragment.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.storage.AppSettings;
import app.widget.TextCheckCell;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.SettingsFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.ShopEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourite shops from the settings list: a ticked shop is registered on the server, untick removes it. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShopTest {

    private static final String APP = "1";

    /** Later tests see the app without favourite shops again. */
    @After
    public void favouritesOff() throws Exception {
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShop = false;
        StubServer.endpoints(ShopEndpoints.class).clear(APP);
    }

    @Test
    public void favouriteShopTickedInSettingsIsRegisteredOnTheServer() throws Exception {
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app(APP).favoriteShop = true;
        ShopEndpoints shops = StubServer.endpoints(ShopEndpoints.class);
        shops.clear(APP);
        shops.addCategory(APP, 10, "カフェ");
        shops.addShop(APP, 10, "ラクエン本店", 35.6812, 139.7671);
        ShopEndpoints.Shop station = shops.addShop(APP, 10, "ラクエン駅前店", 35.4660, 139.6223);
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        String usersId = AppSettings.getInstance(activity).getUserId(APP);

        SettingsFragment settings = SettingsTest.openSettings(activity);
        SettingsTest.row(settings.getView(), activity.getString(R.string.setting_user_register_shop_text)).performClick();
        FavoriteShopFragment favourites = SettingsTest.waitFor(activity, FavoriteShopFragment.class);
        TextCheckCell cell = (TextCheckCell) SettingsTest.row(favourites.getView(), "ラクエン駅前店");
        assertNotNull("rows " + AppHost.texts(favourites.getView()) + ", shops " + RootActivityImpl.categoryData.getShopList().size(), cell);
        assertFalse(cell.isChecked());
        // the registration's next and skip buttons stay hidden here
        assertFalse(favourites.getView().findViewById(R.id.next_button).isShown() || favourites.getView().findViewById(R.id.skip_button).isShown());

        cell.performClick();
        assertTrue(AppHost.waitUntil(() -> shops.favorites(APP, usersId).contains(station.id), 5000));
        assertEquals(1, shops.favorites(APP, usersId).size());
        assertTrue(AppHost.waitUntil(() -> RootActivityImpl.adCache.getFavoriteIds().contains(station.id), 5000));

        cell.performClick();
        assertTrue(AppHost.waitUntil(() -> shops.favorites(APP, usersId).isEmpty(), 5000));
    }
}
