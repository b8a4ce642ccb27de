package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import app.storage.AppSettings;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CouponEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The legacy coupons: open one by id (push, message button), its detail, and the list. */
@RunWith(RobolectricTestRunner.class)
public class CouponLegacyTest {

    private RootActivityImpl activity;

    private List<String> texts() {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void aCouponOpenedByIdShowsItsDetail() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // coupons_id 102 is the shop's campaign coupon; the user holds it
        new ContentNavigationService(activity).checkCoupon("102");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("全品10%OFF"), 5000));
        assertEquals(3, RootActivityImpl.couponData.getEntries().size());
    }

    @Test
    public void anUnknownCouponIdOpensNothing() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("999");
        AppHost.settle(3000);
        assertTrue(!(shown() instanceof CouponDetailFragment));
    }

    @Test
    public void theCouponListShowsTheUsersCoupons() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        new ContentNavigationService(activity).checkCoupon("101");
        AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000);
        activity.navigateTo("CouponLegacyTest", "move_coupon_cart_plus", new Bundle());
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 5000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("ドリンク1杯無料") && texts().contains("お誕生日プレゼント"), 5000));
    }

    /** Taps the footer tab that the given move key names. */
    private void tapTab(String key) {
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
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return detail;
    }

    private CouponEndpoints.Record record(int couponsId) {
        String user = AppSettings.getInstance(activity).getUserId(activity.appId);
        for (CouponEndpoints.Record r : StubServer.endpoints(CouponEndpoints.class).recordsOf(user)) {
            if (r.coupon.id == couponsId) return r;
        }
        return null;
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
        assertTrue(AppHost.waitUntil(() -> record(103).used, 5000));
        tapTab("COUPON,");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment && texts().contains("ドリンク1杯無料"), 8000));
        assertTrue(texts().toString(), !texts().contains("お誕生日プレゼント"));
    }

    @Test
    public void theBarcodeDialogShowsTheBarcodeAndCountsDownTheValidTime() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        useCoupon("101");
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof CouponBarcodeDialogFragment, 5000));
        CouponBarcodeDialogFragment dialog = (CouponBarcodeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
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
    public void aPushTapOpensTheCouponItNames() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent().putExtra("coupons_id", "102"), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponDetailFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("全品10%OFF"), 5000));
    }
}
