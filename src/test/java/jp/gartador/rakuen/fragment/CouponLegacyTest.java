/*
 * Runs the coupon screens of a launched RootActivityImpl against CouponEndpoints and
 * StartEndpoints on StubServer. issuedCouponsOnly runs before and after every case to reset the
 * legacy coupons and turn reservations off, so each case starts from the same three issued
 * coupons. Coupons are opened by id through ContentNavigationService.checkCoupon, a coupons_id
 * extra on the launch intent, or the footer tab. The cases then read the shown texts, dialogs,
 * badges and the server-side Record that record() finds for the current user. useCoupon and
 * tapReserve bundle the repeated open-and-tap steps.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.Duration;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import app.storage.AppSettings;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CouponEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The legacy coupons: open one by id (push, message button), its detail, and the list. */
@RunWith(RobolectricTestRunner.class)
public class CouponLegacyTest {

    /**
     * Set by each case's launch and replaced after recreate(). texts, shown, badge and record all
     * read it, so it must be set before any of them runs.
     */
    private RootActivityImpl activity;

    private List<String> texts() {
        // Reads the whole decor view, so header and footer texts are included along with the
        // container's. Dialog texts are read from each dialog's own window.
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shop issues its three coupons and takes no reservations (before and after each case: other tests share the stand-in). */
    @Before
    @After
    public void issuedCouponsOnly() throws Exception {
        StubServer.start();
        StubServer.endpoints(CouponEndpoints.class).resetLegacy();
        // App "1" is the shop whose reservation settings tapReserve changes; the three fields are
        // put back here.
        StartEndpoints.AppState app = StubServer.endpoints(StartEndpoints.class).app("1");
        app.reserve = false;
        app.reserveUrl = "";
        app.reserveTel = "";
    }

    /**
     * Depth-first search that returns the first view of the given type, including v itself, or
     * null when there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * One event at (10, 10) with the down time and event time both set to now. It is recycled
     * after dispatch.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aScratchCouponOpensUnderASealAndScratchingItOffShowsTheCoupon() throws Exception {
        // Coupon 105 is added as a scratch coupon on top of the three issued ones.
        StubServer.endpoints(CouponEndpoints.class).addScratchCoupon(new CouponEndpoints.Coupon(105, "スクラッチ当たり",
                "スクラッチ", "削って当たりが出たらもう1品無料。", "", "", null, null, null, null));
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("105");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && find(shown().getView(), CouponDetailFragment.ScratchView.class) != null, 8000));
        // The title must not show while the seal covers the coupon.
        assertTrue(!texts().contains("スクラッチ当たり"));
        // a stroke over the seal, then a touch where it was scratched off
        View seal = find(shown().getView(), CouponDetailFragment.ScratchView.class);
        touch(seal, MotionEvent.ACTION_DOWN);
        // If one down does not mark the record scratched within 2000 ms, an up and a second down
        // make another stroke.
        if (!AppHost.waitUntil(() -> record(105).scratched, 2000)) {
            touch(seal, MotionEvent.ACTION_UP);
            touch(seal, MotionEvent.ACTION_DOWN);
        }
        // scratched is read from the server record, so this checks that the scratch was reported,
        // not only drawn.
        assertTrue(AppHost.waitUntil(() -> record(105).scratched, 5000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && texts().contains("スクラッチ当たり"), 8000));
    }

    /** Opens the birthday coupon (no barcode) with reservations on and taps its reserve button. */
    private void tapReserve(String url, String tel) throws Exception {
        // Reservations are turned on with the given page and phone. issuedCouponsOnly turns them
        // off again after the case.
        StartEndpoints.AppState app = StubServer.endpoints(StartEndpoints.class).app("1");
        app.reserve = true;
        app.reserveUrl = url;
        app.reserveTel = tel;
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("103");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && ((CouponDetailFragment) shown()).useButton != null, 8000));
        // with reservations on, the reserve button follows the use button
        View use = ((CouponDetailFragment) shown()).useButton;
        ViewGroup row = (ViewGroup) use.getParent();
        // The view right after the use button in the same parent is taken to be the reserve
        // button.
        row.getChildAt(row.indexOfChild(use) + 1).performClick();
        AppHost.settle(500);
    }

    @Test
    public void theReserveButtonOpensTheShopsReservePage() throws Exception {
        tapReserve("http://127.0.0.1:18480/reserve/", "");
        // Success is the WebFragment's web view having last loaded the reserve page. Each part is
        // checked in turn so the wait can poll before the view exists.
        assertTrue(AppHost.waitUntil(() -> activity.webFragment instanceof WebFragment
                && ((WebFragment) activity.webFragment).webView != null
                && "http://127.0.0.1:18480/reserve/".equals(shadowOf(((WebFragment) activity.webFragment).webView).getLastLoadedUrl()), 8000));
    }

    @Test
    public void withoutAReservePageTheReserveButtonCallsTheShop() throws Exception {
        // Granted before the tap; the case then expects a dial intent to be started.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        tapReserve("", "0312345678");
        // The latest dialog is the call prompt, and one of its texts ends with the phone number.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AppHost.texts(ask.getWindow().getDecorView()).toString(),
                AppHost.texts(ask.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("0312345678")));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL, with a tel: data string built from reserveTel.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());
    }

    @Test
    public void aUseTheServerRefusesIsDroppedWithoutAnError() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("103");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && ((CouponDetailFragment) shown()).useButton != null, 8000));
        // used meanwhile on another phone: the server answers "invalid parameter"
        record(103).used = true;
        CouponDetailFragment detail = (CouponDetailFragment) shown();
        detail.useButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2000);
        // the shared loader drops that answer: no retry, no error dialog, the loading ends
        assertTrue(ShadowAlertDialog.getLatestDialog() == confirm);
        // isLoading2 false shows that the loading ended even though the answer was dropped.
        assertTrue(!activity.isLoading2);
        assertTrue(shown() == detail);
    }

    @Test
    public void aCouponOpenedByIdShowsItsDetail() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // coupons_id 102 is the shop's campaign coupon; the user holds it
        new ContentNavigationService(activity).checkCoupon("102");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("全品10%OFF"), 5000));
        // couponData is static on RootActivityImpl. Its three entries are the three issued
        // coupons.
        assertEquals(3, RootActivityImpl.couponData.getEntries().size());
    }

    @Test
    public void aCouponsDetailMadeAnewFromSavedStateShowsTheCoupon() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("102");
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment && texts().contains("全品10%OFF"), 8000));
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate() replaced the activity, so the resumed one is fetched before the texts are
        // read again.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment && texts().contains("全品10%OFF"), 8000));
    }

    @Test
    public void anUnknownCouponIdOpensNothing() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // 999 is not among the issued coupon ids. After 3000 ms, anything but a detail may be in
        // the container.
        new ContentNavigationService(activity).checkCoupon("999");
        AppHost.settle(3000);
        assertTrue(!(shown() instanceof CouponDetailFragment));
    }

    @Test
    public void theCouponListShowsTheUsersCoupons() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("101");
        // The wait's result is not asserted, so the case moves on to the list even if the detail
        // never appears.
        AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000);
        activity.navigateTo("CouponLegacyTest", "move_coupon_cart_plus", new Bundle());
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 5000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ドリンク1杯無料") && texts().contains("お誕生日プレゼント"), 5000));
    }

    /** Taps the footer tab that the given move key names. */
    private void tapTab(String key) {
        // The button only carries the move key. handleMove then acts as if that footer tab had
        // been tapped.
        NavigationButton button = new NavigationButton(activity);
        button.setup(key, NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", button);
    }

    /** Opens the coupon by id, taps its use button and answers the confirmation with yes. */
    private CouponDetailFragment useCoupon(String couponsId) throws Exception {
        new ContentNavigationService(activity).checkCoupon(couponsId);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && ((CouponDetailFragment) shown()).useButton != null, 8000));
        CouponDetailFragment detail = (CouponDetailFragment) shown();
        detail.useButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking yes on the latest dialog assumes the use confirmation is the most recent dialog
        // shown.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return detail;
    }

    private CouponEndpoints.Record record(int couponsId) {
        // The user id comes from AppSettings for the activity's appId. The loop returns that
        // user's record for the coupon, or null if the user holds none.
        String user = AppSettings.getInstance(activity).getUserId(activity.appId);
        for (CouponEndpoints.Record r : StubServer.endpoints(CouponEndpoints.class).recordsOf(user)) {
            if (r.coupon.id == couponsId) return r;
        }
        return null;
    }

    /**
     * Returns the first TextView, depth-first, whose text equals the given string exactly, or
     * null. contentEquals compares the CharSequence directly.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The badge's number while it shows, else "" (the badges are drawn 500 ms after they are asked for). */
    private String badge(int id) {
        // Advances the main looper 100 ms on each call, so a polling wait moves the clock past the
        // 500 ms draw delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView badge = activity.findViewById(id);
        // A hidden badge gives "", so a check such as equals("3") keeps the wait polling.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void unreadCouponsShowTheirBadgesAndReadingOneLowersThem() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // the new member's three coupons are unread: the footer's coupon tab and the header's menu count them
        assertTrue(AppHost.waitUntil(() -> badge(R.id.navi_badge2).equals("3") && badge(R.id.navi_badge).equals("3"), 8000));
        // The move key is passed as is, trailing comma included.
        tapTab("COUPON,");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment && texts().contains("全品10%OFF"), 8000));
        View row = withText(activity.getWindow().getDecorView(), "全品10%OFF");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        Taps.tap(row);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000));
        // Reading one of the three unread coupons lowers the footer count from 3 to 2.
        assertTrue(AppHost.waitUntil(() -> badge(R.id.navi_badge2).equals("2"), 8000));
    }

    /** The badge is drawn above its tab's button (a button with elevation would hide it). */
    @Test
    public void theFooterBadgeIsDrawnOverItsTab() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> badge(R.id.navi_badge2).equals("3"), 8000));
        View badge = activity.findViewById(R.id.navi_badge2);
        int[] at = new int[2];
        // Window coordinates, used as pixel positions in the screenshot of the activity.
        badge.getLocationInWindow(at);
        android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(
                AppHost.screenshot(activity, "target/badges.png").getPath());
        // the badge's red, left of its number
        assertEquals(0xFFD32F2F, shot.getPixel(at[0] + badge.getWidth() / 5, at[1] + badge.getHeight() / 2));
    }

    @Test
    public void theCouponTabLoadsTheUsersCoupons() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        tapTab("COUPON,");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ドリンク1杯無料") && texts().contains("全品10%OFF"), 5000));
    }

    @Test
    public void aUsedCouponIsMarkedOnTheServerAndLeavesTheList() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // the birthday coupon has no barcode: yes uses it at once
        useCoupon("103");
        // used is read from the server record, so the mark must have reached the server.
        assertTrue(AppHost.waitUntil(() -> record(103).used, 5000));
        tapTab("COUPON,");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment && texts().contains("ドリンク1杯無料"), 8000));
        // Another coupon is still listed, but the used one is not.
        assertTrue(texts().toString(), !texts().contains("お誕生日プレゼント"));
    }

    @Test
    public void theBarcodeDialogShowsTheBarcodeAndCountsDownTheValidTime() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        useCoupon("101");
        // The barcode dialog is found by the fragment tag "Tag".
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof CouponBarcodeDialogFragment, 5000));
        CouponBarcodeDialogFragment dialog = (CouponBarcodeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // Gives the countdown time to start before the dialog's texts are read.
        AppHost.settle(1500);
        List<String> shownTexts = AppHost.texts(dialog.getDialog().getWindow().getDecorView());
        assertTrue(shownTexts.toString(), shownTexts.contains("4901234567894"));
        // the valid time is 0:10, so about ten minutes are left
        assertTrue(shownTexts.toString(), shownTexts.stream().anyMatch(t -> t.matches("00:(09:[0-5][0-9]|10:00)")));
        // the use is reported only when the valid time runs out
        ((CouponDetailFragment) shown()).onTimeExpired();
        assertTrue(AppHost.waitUntil(() -> record(101).used, 5000));
    }

    @Test
    public void theUseConfirmationTellsHowLongTheBarcodeIsValid() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("101");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment
                && ((CouponDetailFragment) shown()).useButton != null, 8000));
        ((CouponDetailFragment) shown()).useButton.performClick();
        // the valid time is 0:10
        assertEquals("10分間有効なバーコードを表示します。このクーポンを使用しますか？",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aPushTapOpensTheCouponItNames() throws Exception {
        // The coupons_id extra on the launch intent is what a push tap carries here; nothing else
        // opens the coupon.
        activity = AppHost.launch(AppHost.launcherIntent().putExtra("coupons_id", "102"), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("全品10%OFF"), 5000));
    }
}
