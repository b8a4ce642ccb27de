package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StampEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stamp card: the footer tab shows the member's stamps; a QR stamp adds one, once. */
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

    @Test
    public void theTabShowsTheStampsAndAQrStampAddsOneOnce() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // the tab is pressed once the start has opened the home screen
        assertTrue(AppHost.waitUntil(() -> shown() instanceof TopFragment, 8000));
        StampEndpoints server = StubServer.endpoints(StampEndpoints.class);
        String user = AppSettings.getInstance(activity).getUserId(activity.appId);
        server.reset();
        server.addCardStamp(user, "install");
        server.addCardStamp(user, "introduce");
        server.addQrStamp(7);

        NavigationButton tab = new NavigationButton(activity);
        tab.setup("STAMP", NavigationButton.NavigationArea.NAVIGATION_NONE);
        activity.handleMove("", tab);
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "2".equals(count()), 8000));
        assertEquals(2, stamps());

        readQr("7");
        assertTrue(String.valueOf(count()), AppHost.waitUntil(() -> "3".equals(count()), 8000));
        assertEquals(3, stamps());

        // the same QR code again is refused and the card keeps its three stamps
        readQr("7");
        AppHost.settle(2000);
        assertEquals("3", count());
        assertEquals(3, server.cardCount(user));
    }
}
