package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.storage.AppSettings;

import java.time.Duration;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StampEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stamp card: the footer tab shows the member's stamps; a QR stamp adds one, once, and a refused
 * one says why; a full card gives its coupon and starts anew.
 */
@RunWith(RobolectricTestRunner.class)
public class StampCardTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String count() {
        Fragment f = shown();
        if (!(f instanceof StampFragment) || ((StampFragment) f).countValue == null) return null;
        return ((StampFragment) f).countValue.getText().toString();
    }

    /** The stamp images drawn on the card (tagged STAMP_0, STAMP_1 ...). */
    private int stamps() {
        return stamps(shown().getView());
    }

    private static int stamps(View v) {
        int n = v.getTag() instanceof String && ((String) v.getTag()).matches("STAMP_\\d+") ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += stamps(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    /** The QR scanner hands on the stamp id it read, as codescanner.QrCodeCameraFragment does. */
    private void readQr(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("QRCODE_ID", id);
        activity.navigateTo("QRCodeCameraFragment", "qrcode_stamp", bundle);
    }

    /** What the last dialog says, once one has been shown since the last call. */
    private String refusal() throws Exception {
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @After
    public void resetServer() {
        StubServer.endpoints(StampEndpoints.class).reset();
    }

    /** Opens the card from the footer tab once the start has opened the home screen. */
    private String openCard(String... authors) throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        StampEndpoints server = StubServer.endpoints(StampEndpoints.class);
        String user = AppSettings.getInstance(activity).getUserId(activity.appId);
        server.reset();
        for (String author : authors) server.addCardStamp(user, author);
        NavigationButton tab = new NavigationButton(activity);
        tab.setup("STAMP", NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", tab);
        return user;
    }

    @Test
    public void theTabShowsTheStampsAndAQrStampAddsOneOnce() throws Exception {
        String user = openCard("install", "introduce");
        StampEndpoints server = StubServer.endpoints(StampEndpoints.class);
        server.addQrStamp(7);
        server.addQrStamp(8, new java.util.Date(System.currentTimeMillis() - 60_000L));
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "2".equals(count()), 8000));
        assertEquals(2, stamps());

        readQr("7");
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "3".equals(count()), 8000));
        assertEquals(3, stamps());

        // the same QR code again, an unknown one and an expired one are each refused with their reason
        readQr("7");
        assertEquals(activity.getString(R.string.dialog_qrcode_stamp_used), refusal());
        readQr("9");
        assertEquals(activity.getString(R.string.dialog_qrcode_stamp_not_exist), refusal());
        readQr("8");
        assertEquals(activity.getString(R.string.dialog_qrcode_stamp_expired), refusal());
        AppHost.settle(1000);
        assertEquals("3", count());
        assertEquals(3, server.cardCount(user));
    }

    @Test
    public void theCardsQrButtonOpensTheScanner() throws Exception {
        openCard();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof StampFragment && ((StampFragment) shown()).qrReaderButton != null, 8000));
        ((StampFragment) shown()).qrReaderButton.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment, 8000));
    }

    @Test
    public void anNfcStampIsAddedAndTheReaderStops() throws Exception {
        openCard();
        StubServer.endpoints(StampEndpoints.class).addQrStamp(7);
        NfcAdapter nfc = openNfcDialog();
        // what NFCReadWorker sends once it has read a tag holding "<app id>.7"
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("android.biz.action.FINISH_READ_NFC").putExtra("result", activity.appId + ".7"));
        // the dialog shows its success image for a second before it hands the result on
        AppHost.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "1".equals(count()), 8000));
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void leavingTheAppWhileTheNfcSuccessShowsLeavesItRunning() throws Exception {
        openCard();
        StubServer.endpoints(StampEndpoints.class).addQrStamp(7);
        openNfcDialog();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("android.biz.action.FINISH_READ_NFC").putExtra("result", activity.appId + ".7"));
        AppHost.settle(100);
        // the home button within the success image's second, and back again
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        app.callActivityOnPause(activity);
        app.callActivityOnStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        app.callActivityOnRestart(activity);
        app.callActivityOnStart(activity);
        app.callActivityOnResume(activity);
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "1".equals(count()), 8000));
        assertTrue(nfcDialog() == null);
    }

    /** Turns NFC on and opens the card's NFC dialog once the card has loaded; the reader is then on. */
    private NfcAdapter openNfcDialog() throws Exception {
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "0".equals(count()), 8000));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(nfc).setEnabled(true);
        activity.navigateTo("StampFragment", "open_nfc_dialog", null);
        assertTrue(AppHost.waitUntil(() -> shadowOf(nfc).isInReaderMode(), 8000));
        return nfc;
    }

    private DialogFragment nfcDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NFCDialog");
    }

    @Test
    public void closingTheNfcDialogStopsTheReader() throws Exception {
        openCard();
        NfcAdapter nfc = openNfcDialog();
        nfcDialog().getDialog().findViewById(R.id.icon_close).performClick();
        assertTrue(AppHost.waitUntil(() -> nfcDialog() == null, 8000));
        assertFalse(shadowOf(nfc).isInReaderMode());
    }

    @Test
    public void theNfcDialogMadeAnewWhileNfcIsOffOpensAndCloses() throws Exception {
        openCard();
        NfcAdapter nfc = openNfcDialog();
        shadowOf(nfc).setEnabled(false);
        // e.g. a rotation: the activity and the dialog are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(AppHost.waitUntil(() -> nfcDialog() != null && nfcDialog().getDialog() != null, 8000));
        nfcDialog().getDialog().findViewById(R.id.icon_close).performClick();
        assertTrue(AppHost.waitUntil(() -> nfcDialog() == null, 8000));
    }

    @Test
    public void aFullCardGivesItsCouponAndTheFooterTabsWorkAgain() throws Exception {
        String[] full = new String[25];
        java.util.Arrays.fill(full, "install");
        String user = openCard(full);
        // the last slot's drop-in animation ends, the card's reward is handed over and the card starts anew
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "0".equals(count()), 8000));
        assertEquals(0, stamps());
        assertEquals(0, StubServer.endpoints(StampEndpoints.class).cardCount(user));

        // the coupon tab opens the coupons, the card's coupon among them
        NavigationButton couponTab = tab(activity.contentFragment.getView(), NavigationButton.MoveType.MOVE_COUPON);
        couponTab.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CouponListFragment, 8000));
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("スタンプ満了特典"), 8000));
    }

    private static NavigationButton tab(View v, NavigationButton.MoveType move) {
        if (v instanceof NavigationButton && ((NavigationButton) v).move == move) return (NavigationButton) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationButton found = tab(((ViewGroup) v).getChildAt(i), move);
                if (found != null) return found;
            }
        }
        return null;
    }
}
