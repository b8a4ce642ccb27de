/*
 * Robolectric tests that drive the app's coupon v2 screens by clicking views, against StubServer,
 * whose CouponEndpoints keep the user's coupons. openList launches the root activity, supplies
 * omiseViewModel if it is absent, opens CouponFragment and waits for the first coupon; every
 * helper then reads the activity field. The tests move from card to detail to
 * CouponUseConfirmDialog and check both the screen and the server's record through held. Several
 * tests replace the activity, by recreate or from saved state, and reassign the field before
 * reading views again.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.omiseapp.OmiseAppApplication;
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager;
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponReadStore;
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository;
import jp.gartador.rakuen.omiseapp.data.repository.UserAnswerRepository;
import jp.gartador.rakuen.omiseapp.viewmodel.AppConfigViewModel;
import jp.gartador.rakuen.omiseapp.viewmodel.CouponViewModel;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CouponEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Coupon v2: list with its tabs, favourite, detail, use, barcode and code copy, from the running app. */
@RunWith(RobolectricTestRunner.class)
public class CouponV2Test {

    /**
     * Tests that recreate or rebuild the activity reassign this field; if it were left stale,
     * every lookup would read the destroyed activity.
     */
    private RootActivityImpl activity;

    private List<String> texts() {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private boolean shows(String text) {
        return texts().contains(text);
    }

    /** Opens the coupon list the way a push or message button does. */
    private void openList() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // It is set only when absent, so a view model the activity already has is kept.
        if (activity.omiseViewModel == null) {
            // the app's view model (coupon settings), which RootActivityImpl does not create yet
            activity.omiseViewModel = new ViewModelProvider(activity, new AppConfigViewModel.Factory(activity,
                    new UserAnswerRepository(OmiseAppApplication.Companion.getAppContainer().getUserAnswerDao()),
                    new CouponRepository(new CouponListManager(activity)))).get(AppConfigViewModel.class);
        }
        // the screen that "move_v2coupon_list" names (ScreenRoutes still points it at the "all" page)
        activity.openScreen(CouponFragment.class.getName(), new Bundle(), false);
        // The first coupon's title marks the list as loaded; on timeout, the failure message lists
        // every text that was shown.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shows("ドリンク1杯無料"), 8000));
    }

    /**
     * The index follows the list order: the tests pair 0 with the first card and 2 with the third.
     * The record is live, so tests both read it and change it.
     */
    private CouponEndpoints.Held held(int index) {
        // the coupons of the user that the app's requests named
        return StubServer.endpoints(CouponEndpoints.class).lastUserHeld(index);
    }

    private View firstCard() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null when position 0 is not laid out, so this
        // throws unless the top of the list is on screen.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private void openFirstDetail() throws Exception {
        // On a card this button opens the detail; the detail and the confirmation dialog each have
        // their own use_button, so every lookup by this id depends on which screen is on top.
        firstCard().findViewById(R.id.use_button).performClick();
        // content_text exists only on the detail, and the text is the first coupon's content.
        assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.content_text) != null && shows("お好きなドリンクを1杯無料でご提供します。"), 5000));
    }

    @Test
    public void listShowsTheServersCouponsUnderFourTabs() throws Exception {
        openList();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        // Only laid-out cards give texts, so the third coupon's title appears only after scrolling
        // to it.
        list.scrollToPosition(2);
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shows("お誕生日プレゼント"), 3000));
        List<String> texts = texts();
        assertTrue(texts.contains("すべて"));
        assertTrue(texts.contains("お気に入り"));
        assertTrue(texts.contains("期間限定"));
        assertTrue(texts.contains("使用済み"));
    }

    @Test
    public void favouriteIsKeptByTheServerAndListedUnderItsTab() throws Exception {
        openList();
        firstCard().findViewById(R.id.favorite_button).performClick();
        // The favourite must reach the server first; tab 1 is then selected and the list is given
        // 1500 ms to reload.
        assertTrue(AppHost.waitUntil(() -> held(0).favorite, 5000));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        AppHost.settle(1500);
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("ドリンク1杯無料"));
        assertFalse(texts.contains("全品10%OFF"));
    }

    @Test
    public void usingACouponFromItsDetailMarksItUsedAndShowsItToTheStaff() throws Exception {
        openList();
        openFirstDetail();
        // The detail's use button only opens the confirmation; the use reaches the server through
        // the dialog's button below.
        activity.findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> confirmDialogShown(), 3000));
        View dialogUse = confirmDialog().getDialog().findViewById(R.id.use_button);
        dialogUse.performClick();
        assertTrue(AppHost.waitUntil(() -> held(0).usedAt != null, 5000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> shows("スタッフに提示してください"), 10000));
    }

    @Test
    public void aCouponUsedMeanwhileAtTheShopShowsThatItCannotBeUsed() throws Exception {
        // Exceptions thrown on this thread are recorded instead of lost; the handler is cleared
        // again once the alert is up, before the asserts.
        List<Throwable> crashes = new java.util.ArrayList<>();
        // a crash of the main thread, which the host only prints
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        openList();
        openFirstDetail();
        // This marks the coupon used on the server after the detail has loaded it as usable, so
        // the app still shows it as usable when the use is sent.
        held(0).usedAt = "2026-01-01 12:00:00";
        activity.findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> confirmDialogShown(), 3000));
        confirmDialog().getDialog().findViewById(R.id.use_button).performClick();
        // The app answers with a platform AlertDialog, which Robolectric tracks as the latest
        // alert dialog.
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        Thread.currentThread().setUncaughtExceptionHandler(null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The message is compared with the string resource, so a change of wording in the
        // resources keeps this passing.
        assertEquals(activity.getString(R.string.coupon_not_use_text), message.getText().toString());
        // The failure message lists any recorded crash; passing means the refused use raised
        // nothing on the main thread.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void barcodeOpensEnlargedAndCodeIsCopied() throws Exception {
        openList();
        openFirstDetail();
        activity.findViewById(R.id.use_button).performClick();
        // This wait is not asserted: if the dialog never shows, confirmDialog fails on its
        // assertNotNull instead.
        AppHost.waitUntil(() -> confirmDialogShown(), 3000);
        confirmDialog().getDialog().findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.copy_button).isShown(), 10000));
        activity.findViewById(R.id.copy_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(AppHost.waitUntil(() -> clipboard.getPrimaryClip() != null, 3000));
        assertEquals("DRINK101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.barcode_image).performClick();
        // The enlarged barcode is a fragment tagged CouponBarcodeDialog; only its presence is
        // checked, not that it is showing.
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CouponBarcodeDialog") != null, 3000));
    }

    @Test
    public void aPushedCouponFarDownTheListOpensItsDetail() throws Exception {
        openList();
        Bundle args = new Bundle();
        // The third coupon's server id is passed to a fresh CouponFragment, as a push would pass
        // it; the detail must open for it even though its card lies beyond the first screen.
        args.putInt("user_v2coupon_id", held(2).id);
        activity.openScreen(CouponFragment.class.getName(), args, false);
        assertTrue(texts().toString(), AppHost.waitUntil(() -> activity.findViewById(R.id.content_text) != null && shows("お誕生日月にデザートをプレゼント。"), 8000));
    }

    @Test
    public void theDetailMadeAnewFromSavedStateShowsItsCoupon() throws Exception {
        openList();
        openFirstDetail();
        // e.g. a language change: the activity and the detail screen are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate replaces the activity object; the new one is taken from the resumed activities,
        // and next() throws if none has resumed within the settle.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(texts().toString(), AppHost.waitUntil(() -> activity.findViewById(R.id.content_text) != null && shows("お好きなドリンクを1杯無料でご提供します。"), 5000));
    }

    @Test
    public void theDetailRestoredAfterTheProcessEndedShowsItsCoupon() throws Exception {
        openList();
        openFirstDetail();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // the activity made anew from its saved state in a new process, where no view model is kept
        activity = Robolectric.buildActivity(RootActivityImpl.class, AppHost.launcherIntent()).setup(state).get();
        AppHost.settle(500);
        assertTrue(texts().toString(), AppHost.waitUntil(() -> activity.findViewById(R.id.content_text) != null && shows("お好きなドリンクを1杯無料でご提供します。"), 5000));
    }

    @Test
    public void theDetailMadeAnewOpensTheUseConfirmation() throws Exception {
        openList();
        openFirstDetail();
        RootActivityImpl old = activity;
        // e.g. a language change: the activity and the detail screen are made anew, the coupon view model is kept
        activity.recreate();
        AppHost.settle(200);
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // nor does the coupon store that the view model keeps hold the old activity
        Field store = CouponViewModel.class.getDeclaredField("couponUserData");
        store.setAccessible(true);
        Field context = CouponReadStore.class.getDeclaredField("context");
        context.setAccessible(true);
        // This passes for any context except the old activity, so it does not check which context
        // is held.
        assertNotSame(old, context.get(((CouponListManager) store.get(new ViewModelProvider(activity).get(CouponViewModel.class))).getCouponStore()));
        assertTrue(AppHost.waitUntil(() -> activity.findViewById(R.id.use_button) != null, 5000));
        activity.findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> confirmDialogShown(), 3000));
    }

    @Test
    public void theUseConfirmationRestoredAfterTheProcessEndedUsesItsCoupon() throws Exception {
        openList();
        openFirstDetail();
        activity.findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> confirmDialogShown(), 3000));
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // the activity made anew from its saved state in a new process, where no view model is kept
        activity = Robolectric.buildActivity(RootActivityImpl.class, AppHost.launcherIntent()).setup(state).get();
        AppHost.settle(500);
        // The fragment manager restores the dialog fragment from the bundle, and its button must
        // still use the first coupon with no view model kept.
        assertTrue(AppHost.waitUntil(() -> confirmDialogShown(), 3000));
        confirmDialog().getDialog().findViewById(R.id.use_button).performClick();
        assertTrue(AppHost.waitUntil(() -> held(0).usedAt != null, 5000));
    }

    private boolean confirmDialogShown() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("CouponUseConfirmDialog");
        // getDialog is null before the dialog fragment has made its dialog, so each part is
        // checked before isShowing.
        return f != null && ((CouponUseConfirmDialog) f).getDialog() != null && ((CouponUseConfirmDialog) f).getDialog().isShowing();
    }

    private CouponUseConfirmDialog confirmDialog() {
        CouponUseConfirmDialog f = (CouponUseConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("CouponUseConfirmDialog");
        // This fails with an assertion, rather than a later NullPointerException, when no fragment
        // has the tag.
        assertNotNull(f);
        return f;
    }
}
