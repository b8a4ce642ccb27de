/*
 * Tests the beacon path from one advertisement to the opened app. record builds an iBeacon
 * advertisement that BeaconParser reads into fields. A record without one is checked to give empty
 * fields. The alert test sends an intent with a message and a UUID to BeaconAlertReceiver, which
 * starts iBeaconAlertDialogActivity. Tapping the dialog's positive button then starts
 * RootActivityImpl with the same UUID.
 */
package jp.gartador.rakuen.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.beacon.BeaconAlertReceiver;
import jp.gartador.rakuen.RootActivityImpl;
import model.BeaconData;
import parser.BeaconParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A detected beacon: its advertisement is read, the alert is shown and "open" opens the app. */
@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest {

    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    /** flags AD structure, then Apple's iBeacon manufacturer data: UUID, major 1, minor 513, tx -59 */
    private static byte[] record() {
        // The 30 bytes are the 3-byte flags structure, the 6-byte manufacturer header, 16 UUID
        // bytes, 4 bytes for major and minor, and 1 power byte.
        byte[] r = new byte[30];
        int i = 0;
        r[i++] = 2; r[i++] = 1; r[i++] = 6;
        r[i++] = 26; r[i++] = (byte) 0xFF; r[i++] = 0x4C; r[i++] = 0x00; r[i++] = 0x02; r[i++] = 0x15;
        String hex = UUID.replace("-", "");
        // Each pair of hex digits becomes one byte: 32 digits give 16 bytes.
        for (int k = 0; k < 16; k++) r[i++] = (byte) Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
        // Major and minor are two bytes each, high byte first: 0,1 gives 1 and 2,1 gives 2 × 256 +
        // 1 = 513.
        r[i++] = 0; r[i++] = 1; r[i++] = 2; r[i++] = 1; r[i] = (byte) -59;
        return r;
    }

    @Test
    public void anIBeaconAdvertisementIsRead() {
        BeaconData data = new BeaconParser().parse(record());
        assertEquals(UUID, data.getUuid());
        assertEquals("1", data.getMajor());
        assertEquals("513", data.getMinor());
        assertEquals(-59, data.getTxPower());
    }

    @Test
    public void aRecordWithoutABeaconGivesEmptyFields() {
        BeaconData data = new BeaconParser().parse(new byte[] {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE});
        // With no beacon data, the UUID is "" and the power is 0 rather than an error.
        assertEquals("", data.getUuid());
        assertEquals(0, data.getTxPower());
    }

    @Test
    public void theAlertOpensTheAppWithTheBeaconsUuid() {
        Context context = RuntimeEnvironment.getApplication();
        Intent alert = new Intent().putExtra("message", "店内キャンペーン実施中").putExtra("UUID", UUID);
        new BeaconAlertReceiver().onReceive(context, alert);
        // The receiver starts the dialog activity instead of showing anything itself.
        Intent dialogIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        iBeaconAlertDialogActivity dialogActivity = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("店内キャンペーン実施中"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's work finish before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        // The UUID from the alert intent is passed on to the app.
        assertEquals(UUID, open.getStringExtra("UUID"));
    }
}
