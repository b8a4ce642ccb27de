package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
