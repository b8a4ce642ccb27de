/*
 * Exercises the home screen under Robolectric against the local stub server. Tests launch the root
 * activity and find the home's menu buttons and carousel pager by walking the view tree. They
 * check that taps, launch links and point offers lead to the right screen, popup text and point
 * balance. The home endpoint stub is started and reset both before and after each test. Its
 * balance is read before and after an action to show exactly how many points were given.
 * homeMenuButton is static and package-visible, so the shop test reaches the home's menu the same
 * way.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.settings.WebBridge;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CarRoadEndpoints;
import jp.gartador.rakuen.stub.HomeEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen after the start: the carousel of the app's top images and the point popups. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth-first search for the first ViewPager in layout order; null when the tree has none yet.
     */
    private static ViewPager pager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /**
     * Point stub shared by the tests; reset around each test so offers and codes queued by one
     * test do not reach the next.
     */
    private HomeEndpoints home;

    @Before
    @After
    public void nothingIsDue() throws Exception {
        StubServer.start();
        home = StubServer.endpoints(HomeEndpoints.class);
        home.reset();
    }

    /**
     * Texts of the latest dialog, or an empty string when none was shown or it is no longer
     * showing, so contains checks simply fail until a popup is up.
     */
    private String popupTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : AppHost.texts(d.getWindow().getDecorView()).toString();
    }

    /**
     * Returns the first NavigationButton in pre-order whose move is the one asked for, or null;
     * the enum constants are compared with ==.
     */
    static NavigationButton menuButton(View v, NavigationButton.MoveType move) {
        if (v instanceof NavigationButton && ((NavigationButton) v).move == move) return (NavigationButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationButton b = menuButton(((ViewGroup) v).getChildAt(i), move);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The home's menu button for that move, once the home shows it (the home builds its menu after its view). */
    static NavigationButton homeMenuButton(RootActivityImpl activity, NavigationButton.MoveType move) throws InterruptedException {
        // A Supplier, so each poll reads the container again in case the home is replaced while
        // waiting.
        Supplier<Fragment> home = () -> activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The wait's result is not checked. If the button never appears, the lookup below returns
        // null, or throws NullPointerException when the container has no fragment or view.
        AppHost.waitUntil(() -> home.get() instanceof TopFragment && home.get().getView() != null
                && menuButton(home.get().getView(), move) != null, 8000);
        return menuButton(home.get().getView(), move);
    }

    @Test
    public void aMenuButtonOpensItsScreen() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NavigationButton coupon = homeMenuButton(activity, NavigationButton.MoveType.MOVE_COUPON);
        Taps.tap(coupon);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 8000));
    }

    @Test
    public void anOpenAppButtonDoesNotTakeTheShopCodeButtonsImage() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NavigationButton shopCode = new NavigationButton(activity);
        shopCode.setup("shopcode", NavigationButton.NavigationArea.NAVIGATION_TOP);
        NavigationButton openApp = new NavigationButton(activity);
        openApp.setup("openapp", NavigationButton.NavigationArea.NAVIGATION_TOP);
        // Both buttons are set up in the top area from their keys alone. The shop-code button's
        // on-image must hold a bitmap, while the open-app button's must hold none.
        assertTrue(((BitmapDrawable) shopCode.getImageOn()).getBitmap() != null);
        assertNull(((BitmapDrawable) openApp.getImageOn()).getBitmap());
    }

    @Test
    public void aQrCodeInTheLaunchLinkGivesItsPointOnce() throws Exception {
        home.addQrCode("QR77", 300, "本店");
        int before = home.balance();
        // The launch link carries the QR code in its query; the test expects the 300 points that
        // code was given on the server.
        activity = AppHost.launch(AppHost.launcherIntent().setData(Uri.parse("rakuen://point?QR77")), 3000);
        assertTrue(AppHost.waitUntil(() -> popupTexts().contains("300"), 8000));
        // Measured against the balance read before launch, so only this code's points count.
        assertEquals(before + 300, home.balance());
        // the same code again: the server refuses it and the app says the code was used
        activity = AppHost.launch(AppHost.launcherIntent().setData(Uri.parse("rakuen://point?QR77")), 3000);
        // Expected text comes from the app's resources and is matched against the dialog's texts
        // while it is showing.
        String used = activity.getString(R.string.dialog_qrcode_exist_error);
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && AppHost.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(used), 8000));
        // An unchanged balance after the second launch shows the refused code gave nothing.
        assertEquals(before + 300, home.balance());
    }

    @Test
    public void theStartUpPointIsGivenWhenItsPopupIsTapped() throws Exception {
        // Set before launch so the offer is pending when the home starts.
        home.setStartupPoint(200, "http://127.0.0.1:18480/web/startup", 0);
        int before = home.balance();
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_receive_points) != null, 8000));
        Dialog offer = ShadowDialog.getLatestDialog();
        // the offer counts down the seconds it stays up (11)
        int left = Integer.parseInt(((TextView) offer.findViewById(R.id.txt_timer)).getText().toString());
        assertTrue(left > 0 && left <= 11);
        // No points before the tap: the offer gives them only when its button is pressed.
        assertEquals(before, home.balance());
        Taps.tap(offer.findViewById(R.id.txt_receive_points));
        // The result popup names the 200 points and the balance rises by exactly that.
        assertTrue(AppHost.waitUntil(() -> popupTexts().contains("200"), 8000));
        assertEquals(before + 200, home.balance());
    }

    @Test
    public void theMemberCardsBarcodeOpensTheBarcodePopup() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // the member's number, as the card-number entry stores it
        RootActivityImpl.memberInfo.setMembershipNumber("1234567");
        activity.navigateTo("test", "move_member_point_card", null);
        // Fixed pauses instead of waits: three seconds for the card screen to load, half a second
        // for the popup.
        AppHost.settle(3000);
        shown().getView().findViewById(R.id.img_barcode).performClick();
        AppHost.settle(500);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // A non-null drawable in the popup's barcode view shows that an image was made for the
        // number.
        assertTrue(((ImageView) popup.findViewById(R.id.iv_barcode_point)).getDrawable() != null);
    }

    @Test
    public void theHomeShowsACarouselPageForEachTopImageOfTheApp() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        // Top image ids configured on the stub for this app; each should get a carousel page.
        java.util.List<Integer> ids = StubServer.endpoints(StartEndpoints.class).app(activity.appId).topImageIds;
        // Pager and adapter are looked up again on each poll, because the home builds its carousel
        // after its view.
        assertTrue(AppHost.waitUntil(() -> pager(shown().getView()) != null && pager(shown().getView()).getAdapter() != null, 8000));
        // the Orico card's page (FuturePay on) comes first
        assertEquals(ids.size() + 1, pager(shown().getView()).getAdapter().getCount());
        // the first page is in the pager and shows its image
        assertTrue(AppHost.waitUntil(() -> pager(shown().getView()).findViewWithTag(String.valueOf(ids.get(0))) instanceof ImageView
                && ((ImageView) pager(shown().getView()).findViewWithTag(String.valueOf(ids.get(0)))).getDrawable() != null, 8000));
        // The view of activity.contentFragment must be on screen along with the carousel.
        assertTrue(activity.contentFragment.getView().isShown());
    }

    @Test
    public void aStartAfterTheFirstActivityClosedWithBackShowsTheSameHome() throws Exception {
        // Built directly rather than with AppHost.launch, so this first instance can be driven
        // through finish, pause, stop and destroy explicitly.
        ActivityController<RootActivityImpl> first = Robolectric.buildActivity(RootActivityImpl.class, AppHost.launcherIntent()).setup().visible();
        homeMenuButton(first.get(), NavigationButton.MoveType.MOVE_COUPON);
        // Back on the home must finish the activity rather than move to another screen.
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
        // The first instance is torn down while static state in the process remains, as when the
        // launcher starts the app again.
        first.pause().stop().destroy();
        // the process lives on: the launcher opens a new activity
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(homeMenuButton(activity, NavigationButton.MoveType.MOVE_COUPON) != null);
        // One page more than there are top images, the same count as on a first start.
        int pages = StubServer.endpoints(StartEndpoints.class).app(activity.appId).topImageIds.size() + 1;
        assertEquals(pages, pager(shown().getView()).getAdapter().getCount());
        // This search covers the view of activity.contentFragment, not the home's view.
        Taps.tap(menuButton(activity.contentFragment.getView(), NavigationButton.MoveType.MOVE_COUPON));
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 8000));
    }

    @Test
    public void theOricoPageShowsTheCardAfterItsLoginAndOnTheNextVisit() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The login button must be present in the home's view before it can be clicked.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment && shown().getView().findViewById(R.id.login_imageButton) != null, 8000));
        shown().getView().findViewById(R.id.login_imageButton).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment && ((WebFragment) shown()).webView != null, 8000));
        // the Orico login page hands the holder's token to the app through its bridge
        StubServer.endpoints(CarRoadEndpoints.class).registerOrico("tok-home", "C0003", true, "2468", "RAKUEN JIRO", "M-55");
        ((WebBridge) shadowOf(((WebFragment) shown()).webView).getJavascriptInterface("android")).saveAuthToken("tok-home");
        // Read once; the same view is searched for each of the three moves.
        View footer = activity.contentFragment.getView();
        // Home, coupons, then home again. On each home visit the masked number ending in the
        // registered last four digits must show. For the coupon move the condition is true at
        // once, so only the home visits are checked.
        for (NavigationButton.MoveType move : new NavigationButton.MoveType[]{NavigationButton.MoveType.MOVE_HOME,
                NavigationButton.MoveType.MOVE_COUPON, NavigationButton.MoveType.MOVE_HOME}) {
            Taps.tap(menuButton(footer, move));
            AppHost.settle(1000);
            assertTrue(AppHost.waitUntil(() -> move != NavigationButton.MoveType.MOVE_HOME || shown() instanceof TopFragment
                    && AppHost.texts(shown().getView()).contains("**** **** **** 2468"), 8000));
        }
    }

    @Test
    public void aDueBirthdayPointIsGivenAndItsPopupShowsIt() throws Exception {
        int before = home.balance();
        // Queued before launch, so the birthday point is already due when the app starts.
        home.setBirthdayPoint(1500);
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The popup shows the amount with a thousands separator, so 1500 appears as "1,500".
        assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1,500"), 8000));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // Balance rises by exactly the birthday amount.
        assertEquals(before + 1500, home.balance());
    }
}
