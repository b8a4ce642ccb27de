/*
 * Checks start-up behaviour that follows the stub server's app settings. It covers the favourite
 * stars in the shop list, renewal of an expired access token, the minimum and latest version
 * checks, the required-attribute alert on the member screen, and the access screen's handling of
 * footer taps. Tests change fields of the shared app state for app "1" before launching.
 * settingsBack puts those fields and the shop list back after every test, so later tests see the
 * default settings. Views are found by walking the fragment's view tree, and dialogs by scanning
 * those Robolectric recorded as shown.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start and the shared core: the settings' switches, token renewal, the version check, required fields, the access screen. */
@RunWith(RobolectricTestRunner.class)
public class StartCoreTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The settings record the stub serves for app "1"; fields set here take effect on the next
     * launch that fetches them.
     */
    private static StartEndpoints.AppState app() {
        return StubServer.endpoints(StartEndpoints.class).app("1");
    }

    @After
    public void settingsBack() throws Exception {
        // The stub is started again before the reset, so the endpoints exist even when a test
        // never started it.
        StubServer.start();
        StartEndpoints.AppState app = app();
        app.favoriteShop = false;
        app.usersProperty = false;
        app.usersPropertyRequire = false;
        // An empty minimum version and a latest version equal to the app's own 1.0.0 leave no
        // update prompt for later tests.
        app.minVersion = "";
        app.latestVersion = "1.0.0";
        StubServer.endpoints(ShopEndpoints.class).clear("1");
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only visible views are collected. A hidden view of the matching type is left out, but
        // its children are still searched.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Whether a shown dialog carries this text. */
    private static boolean dialogShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs stay in the shown list after dismissal, so each is also checked for still
            // showing.
            if (d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /** The stars of the shop search's list, which the favourite switch (favorite_shop_flag) shows. */
    private int starsInTheShopSearch() throws Exception {
        // Every call launches a new activity, so it sees the settings as they stand on the server
        // at that moment.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NavigationButton search = new NavigationButton(activity);
        search.setup("search", NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", search);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MainSearchShopFragment
                && clickable(shown().getView()).size() == 2, 8000));
        clickable(shown().getView()).get(0).performClick();   // the list
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopListFragment
                && AppHost.texts(shown().getView()).contains("ラクエン本店"), 8000));
        // Counts every clickable image on the list screen. With one shop this is 1 when the star
        // shows and 0 when it does not.
        return clickable(shown().getView()).size();
    }

    private static List<ImageView> clickable(View root) {
        List<ImageView> out = views(root, ImageView.class);
        // Images without a click listener are dropped, so decorative images do not count.
        out.removeIf(v -> !v.hasOnClickListeners());
        return out;
    }

    @Test
    public void theFavouriteSwitchOfTheSettingsShowsOrHidesTheStars() throws Exception {
        StubServer.start();
        ShopEndpoints shops = StubServer.endpoints(ShopEndpoints.class);
        shops.clear("1");
        shops.addCategory("1", 10, "カフェ");
        shops.addShop("1", 10, "ラクエン本店", 35.6812, 139.7671);
        app().favoriteShop = true;
        // One shop with the switch on gives one star; the same shop with the switch off gives
        // none.
        assertEquals(1, starsInTheShopSearch());
        app().favoriteShop = false;
        assertEquals(0, starsInTheShopSearch());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheRequestAnswered() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        StartEndpoints server = StubServer.endpoints(StartEndpoints.class);
        StartEndpoints.Account account = server.account(AppSettings.getInstance(activity).getUserId(activity.appId));
        String old = account.accessToken;
        // Only the stub's copy of the token is expired; the app still holds the old one in its
        // settings.
        server.expireToken(account.usersId);

        // the next start asks for the settings with the old token
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The app's name matching the stub's shows that the settings request made with the old
        // token was finally answered.
        assertTrue(AppHost.waitUntil(() -> app().appName.equals(RootActivityImpl.appInfo.getAppName()), 5000));
        assertNotEquals(old, account.accessToken);
        // The renewed token must differ from the old one and must also be the one stored in the
        // app's settings.
        assertEquals(account.accessToken, AppSettings.getInstance(activity).getAccessToken(activity.appId));
    }

    @Test
    public void anAppBelowTheMinimumVersionIsAskedToUpdate() throws Exception {
        StubServer.start();
        app().minVersion = "2";     // version code 2; the app is 1.0.0 (code 1)
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> dialogShows(activity.getString(R.string.version_update_message)), 5000));
    }

    @Test
    public void anAppNewerThanAShorterLatestVersionIsNotAskedToUpdate() throws Exception {
        StubServer.start();
        // "1.0" has fewer parts than the app's 1.0.0, and the test expects the comparison not to
        // treat the app as older.
        app().latestVersion = "1.0";    // the app is 1.0.0
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Waiting for the stored latest version shows the check has had its input before the
        // dialog is looked for.
        assertTrue(AppHost.waitUntil(() -> "1.0".equals(RootActivityImpl.appConfig2.getLatestVersion()), 5000));
        // The extra settle gives any prompt time to appear, so its absence means something.
        AppHost.settle(500);
        assertFalse(dialogShows(activity.getString(R.string.version_update_message)));
    }

    @Test
    public void anEmptyRequiredAttributeShowsTheAlert() throws Exception {
        StubServer.start();
        app().usersProperty = true;
        app().usersPropertyRequire = true;
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        Bundle args = new Bundle();
        // Opens the member screen for MEMBER_ID 3 through navigation rather than a click.
        args.putInt("MEMBER_ID", 3);
        activity.navigateTo("Test", "move_member", args);
        // A built gender field shows the screen has finished building its form.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MemberFragment && ((MemberFragment) shown()).genderText != null, 5000));
        List<ImageButton> buttons = views(shown().getView(), ImageButton.class);
        // The last visible image button of the screen is the one tapped to save.
        buttons.get(buttons.size() - 1).performClick();
        assertTrue(AppHost.waitUntil(() -> dialogShows(activity.getString(R.string.dialog_required_input)), 3000));
        // With the required field empty, the alert appears and the stored gender stays empty.
        assertEquals("", RootActivityImpl.memberInfo.getGender());
    }

    @Test
    public void theAccessScreenTakesNoTapUntilBuiltAndLeavesWithoutACrash() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        View footer = activity.contentFragment.getView();
        // Taps runs the tap animation to its end, since the footer buttons act only then.
        Taps.tap(TopFragmentTest.menuButton(footer, NavigationButton.MoveType.MOVE_ACCESS));
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ShopAccessFragment, 8000));
        // the screen builds its view after 400 ms: the footer takes no tap until then
        Taps.tap(TopFragmentTest.menuButton(footer, NavigationButton.MoveType.MOVE_HOME));
        // After 100 ms, still inside the 400 ms, the access screen must still be the one shown.
        AppHost.settle(100);
        assertTrue(shown() instanceof ShopAccessFragment);
        // The foreground flag is expected to turn false while the access screen is up.
        assertTrue(AppHost.waitUntil(() -> !RootActivityImpl.isAppInForeground, 3000));

        Taps.tap(TopFragmentTest.menuButton(footer, NavigationButton.MoveType.MOVE_HOME));
        Taps.tap(TopFragmentTest.homeMenuButton(activity, NavigationButton.MoveType.MOVE_ACCESS));
        // Four seconds lets the second access screen finish building before the test leaves it.
        AppHost.settle(4000);
        assertTrue(shown() instanceof ShopAccessFragment);
        // Leaving through navigation must bring back the home without a crash, and the foreground
        // flag must stay false.
        activity.navigateTo("test", "move_home", null);
        AppHost.settle(1000);
        assertTrue(shown() instanceof TopFragment);
        assertFalse(RootActivityImpl.isAppInForeground);
    }
}
