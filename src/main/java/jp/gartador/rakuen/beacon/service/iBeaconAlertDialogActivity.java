/*
 * Shows a dialog over the lock screen with a beacon message and lets the user open the root
 * activity for that beacon or close the dialog. onCreate disables the keyguard, reads the
 * "message" and "uuid" extras and shows a dialog whose buttons set handled. onNewIntent builds a
 * second dialog only for intents of type "notification", reads "message" and "UUID", and leaves
 * handled alone. Open starts RootActivityImpl in a new task with the UUID under the "UUID" key.
 * Close finishes the activity, and onDestroy re-enables the keyguard.
 */
package jp.gartador.rakuen.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {

    String tag = "iBeaconAlertDialogActivity";
    /**
     * Becomes true when either button of the dialog built in onCreate is pressed.
     */
    boolean handled = false;

    /**
     * Taken in onCreate and kept in a field so onDestroy can re-enable the keyguard.
     */
    private KeyguardManager.KeyguardLock klock;

    /**
     * Starts the root activity with the beacon id under the extra key "UUID". It does not finish
     * this activity.
     */
    private void openAndHandle(String _uuid, DialogInterface dialog, int which) {
        handled = true;
        Intent testIntent = new Intent(this, RootActivityImpl.class);
        testIntent.putExtra("UUID", _uuid);
        testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(testIntent);
    }

    private void dismissAndHandle(DialogInterface dialog, int which) {
        handled = true;
        finish();
    }

    /**
     * Same launch as openAndHandle, but it leaves handled unchanged; used by dialogs built in
     * onNewIntent.
     */
    private void openFromNotification(String _uuid, DialogInterface dialog, int which) {
        Intent testIntent = new Intent(this, RootActivityImpl.class);
        testIntent.putExtra("UUID", _uuid);
        testIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(testIntent);
    }

    private void dismissFromNotification(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this window appear above the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        // The lock tag joins the package name and the tag field with a colon.
        klock = km.newKeyguardLock(getPackageName() + ":" + tag);
        // Must be paired with reenableKeyguard in onDestroy, or the keyguard stays disabled after
        // the activity is gone.
        klock.disableKeyguard();

        Intent startIntent = getIntent();
        String msg = startIntent.getStringExtra("message");
        // This start path reads the lowercase key "uuid", while onNewIntent reads "UUID", so each
        // sender must use the key its path expects.
        String _uuid = startIntent.getStringExtra("uuid");
        AlertDialog alert = new AlertDialog.Builder(iBeaconAlertDialogActivity.this).
                setTitle(getString(R.string.dialog_notification_title)).
                setMessage(msg).
                setIcon(R.drawable.ic_beacon_red).
                setPositiveButton(getString(R.string.dialog_button_open), (dialog, which) -> openAndHandle(_uuid, dialog, which)).
                setNegativeButton(getString(R.string.dialog_button_close), (dialog, which) -> dismissAndHandle(dialog, which)).
                show();
        // Back and outside touches no longer close the dialog; only its two buttons act.
        alert.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // Guards against onCreate having stopped before the lock was assigned.
        if (klock != null) {
            klock.reenableKeyguard();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The type comes from Intent.setType, not from an extra. A null type or any value other
        // than "notification" only sets the window flag.
        String type = intent.getType();
        // Passing the same value as flag and mask turns on FLAG_SHOW_WHEN_LOCKED and leaves the
        // other window flags unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (type != null) {
            if (type.equals("notification")) {
                String msg = intent.getStringExtra("message");
                String _uuid = intent.getStringExtra("UUID");
                AlertDialog alert = new AlertDialog.Builder(iBeaconAlertDialogActivity.this).
                        setTitle(getString(R.string.dialog_notification_title)).
                        setMessage(msg).
                        setIcon(R.drawable.ic_beacon_red).
                        setPositiveButton(getString(R.string.dialog_button_open), (dialog, which) -> openFromNotification(_uuid, dialog, which)).
                        setNegativeButton(getString(R.string.dialog_button_close), (dialog, which) -> dismissFromNotification(dialog, which)).
                        show();
                // As in onCreate, only the buttons can dismiss this dialog.
                alert.setCancelable(false);
            }
        }
    }
}
