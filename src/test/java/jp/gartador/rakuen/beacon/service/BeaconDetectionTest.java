/*
 * Drives the beacon path from start to end. StubServer is told that the shop has beacons on and
 * which beacons and adverts exist. A Robolectric-built iBeaconService is registered as the answer
 * to the app's bind, and the launched app's LE scan callback is then fed hand-built advertisement
 * records. Each record goes through the app's own lookup, and the result is read from the fragment
 * manager under the AdDialogFragment tag. The app flag and the beacon list are shared server
 * state, so the finally block restores them whatever the outcome.
 */
package jp.gartador.rakuen.beacon.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.storage.AppSettings;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.BeaconEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With beacons on in the app's settings, the app binds the beacon service; a beacon that the shop
 * knows shows its advert, an unknown one shows nothing, and one with a notice shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconDetectionTest {

    /**
     * Three beacon UUIDs that differ only in their role. KNOWN gets an advert and NOTICE is
     * registered later with notice text. UNKNOWN is never registered, so scanning it must bring up
     * no popup.
     */
    private static final String KNOWN = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
    private static final String NOTICE = "74278BDA-B644-4520-8F0C-720EAF059935";
    private static final String UNKNOWN = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    /** flags AD structure, then Apple's iBeacon manufacturer data: UUID, major 1, minor 2, tx -59 */
    private static byte[] record(String uuid) {
        // The array is sized to the exact record: 3 flag bytes, 6 header bytes, 16 UUID bytes and
        // 5 trailing bytes make 30. The last write uses r[i] without an increment because index 29
        // is the final slot.
        byte[] r = new byte[30];
        int i = 0;
        r[i++] = 2; r[i++] = 1; r[i++] = 6;
        r[i++] = 26; r[i++] = (byte) 0xFF; r[i++] = 0x4C; r[i++] = 0x00; r[i++] = 0x02; r[i++] = 0x15;
        // Dashes are stripped so the 36-character UUID becomes 32 hex digits, read two at a time.
        // The byte cast wraps values above 127, so a pair such as FF parses to 255 and is stored
        // as -1.
        String hex = uuid.replace("-", "");
        for (int k = 0; k < 16; k++) r[i++] = (byte) Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
        r[i++] = 0; r[i++] = 1; r[i++] = 0; r[i++] = 2; r[i] = (byte) -59;
        return r;
    }

    /**
     * Depth-first search that returns the first ImageButton at or under v, which the test uses as
     * the popup's close button. The loop condition checks the ViewGroup type on every pass, so a
     * leaf that is not an ImageButton falls through to null.
     */
    private static View closeButton(View v) {
        if (v instanceof ImageButton) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = closeButton(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aKnownBeaconShowsItsAdvertAndAnUnknownOneNothing() throws Exception {
        StubServer.start();
        StartEndpoints.AppState app = StubServer.endpoints(StartEndpoints.class).app("1");
        BeaconEndpoints beacons = StubServer.endpoints(BeaconEndpoints.class);
        // Set before the app is launched below, so the app already sees beacons on when it starts.
        app.ibeacon = true;
        try {
            // addBeacon returns the new beacon, and addAdvert attaches the advert to it. The two
            // null notice fields leave KNOWN with an advert only. The advert body carries HTML, so
            // the later assertions expect the text without tags.
            beacons.addAdvert(beacons.addBeacon("1", KNOWN, null, null), "Spring sale", "<b>20%</b> off", "Until May");

            // the device: Bluetooth on, and the system creates the service for the app's bind
            Context context = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            shadowOf(adapter).setEnabled(true);
            // The bind intent is built from the service class plus the BeaconServiceInterface
            // action, because the shadow answers only a bind whose intent matches this one.
            Intent bind = new Intent(context, iBeaconService.class).setAction(BeaconServiceInterface.class.getName());
            // Robolectric builds and creates the service itself. Its onBind binder is what the app
            // receives when it binds.
            iBeaconService service = Robolectric.buildService(iBeaconService.class, bind).create().get();
            shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(context, iBeaconService.class), service.onBind(bind));

            RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
            FragmentManager fm = activity.getSupportFragmentManager();
            // The scan callback exists only once the app has started scanning, so the test polls
            // for it for up to 10 s. After that, every beacon is fed through that first callback.
            assertTrue(AppHost.waitUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000));
            BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();

            // Each beacon arrives from its own device address at RSSI -60. The unknown one goes
            // first, and the 2 s settle gives its lookup time to finish, so a null fragment here
            // means no popup rather than one not yet shown.
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record(UNKNOWN));
            AppHost.settle(2000);
            assertNull(fm.findFragmentByTag("AdDialogFragment"));

            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -60, record(KNOWN));
            // The wait ends once the popup is attached. The extra 500 ms lets its views be filled
            // before their texts are read.
            assertTrue(AppHost.waitUntil(() -> fm.findFragmentByTag("AdDialogFragment") != null, 5000));
            AppHost.settle(500);
            DialogFragment popup = (DialogFragment) fm.findFragmentByTag("AdDialogFragment");
            List<String> texts = AppHost.texts(popup.getDialog().findViewById(R.id.beacon_dialog_frame));
            assertTrue(texts.toString(), texts.contains("Spring sale"));
            assertTrue(texts.toString(), texts.contains("20% off"));
            assertTrue(texts.toString(), texts.contains("Until May"));

            // closed, a beacon with only a notice shows the notice, and the member's receipt reaches the shop
            closeButton(popup.getDialog().findViewById(R.id.beacon_dialog_frame)).performClick();
            assertTrue(AppHost.waitUntil(() -> fm.findFragmentByTag("AdDialogFragment") == null, 3000));
            // The notice beacon is registered only now, after the first two scans. Its id is kept
            // so the test can look for it among the receipts the server holds for this member.
            int noticeBeacon = beacons.addBeacon("1", NOTICE, "Welcome", "Show this at the counter").id;
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -60, record(NOTICE));
            String usersId = AppSettings.getInstance(activity).getUserId(activity.appId);
            // The receipt reaching the server for this user id is the sign that the notice was
            // handled, so the popup is looked up only after that.
            assertTrue(AppHost.waitUntil(() -> beacons.received(usersId).contains(noticeBeacon), 5000));
            DialogFragment notice = (DialogFragment) fm.findFragmentByTag("AdDialogFragment");
            assertTrue(AppHost.texts(notice.getDialog().findViewById(R.id.beacon_dialog_frame)).contains("Welcome"));
        } finally {
            app.ibeacon = false;
            beacons.reset();
        }
    }
}
