/*
 * Shows an incoming notification as an alert dialog that can appear over the lock screen, then
 * either closes or opens the root activity. Extras from the launching intent are read in
 * handleIntent, which keeps the content ids in fields and builds the dialog. The Open button only
 * appears when some target id or reserve event is present. Pressing it runs openApp, which starts
 * RootActivityImpl and saves the ids in AppSettings under the app id.
 */
package jp.gartador.rakuen.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

import app.storage.AppSettings;

public class SleepAlertDialogActivity extends FragmentActivity {

    String TAG = "SleepAlertDialogActivity";

    /**
     * Ids from the most recently handled intent. handleIntent overwrites all five on every call,
     * so a missing extra resets its field to null, and openApp reads whatever the last call
     * stored.
     */
    String newsId;
    String couponsId;
    String ticketsId;
    String historiesId;
    String pushNotificationId;
    /**
     * Set to true by both button handlers.
     */
    boolean actionTaken = false;

    @Override
    public void onAttachedToWindow() {
        // Intentionally does nothing.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window show above the lock screen and asks a non-secure keyguard to go away, so
        // the alert can be seen without unlocking first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Intent intent = getIntent();
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The mask limits the change to FLAG_SHOW_WHEN_LOCKED and leaves FLAG_DISMISS_KEYGUARD as
        // onCreate set it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (intent != null) {
            String type= intent.getType();
            // A repeat intent is only handled when its type is "notification", which
            // SleepAlertReceiver sets; the first intent in onCreate is handled without this check.
            if (type != null && type.equals("notification")) {
                handleIntent(intent);
            }
        }
    }

    /**
     * 要求を確認してダイアログを表示する。
     */
    private void handleIntent(Intent intent) {
        String appName = intent.getStringExtra("app_name");
        String appId = intent.getStringExtra("app_id");
        String message = intent.getStringExtra("message");
        newsId = intent.getStringExtra("news_id");
        couponsId = intent.getStringExtra("coupons_id");
        ticketsId = intent.getStringExtra("tickets_id");
        historiesId = intent.getStringExtra("histories_id");
        pushNotificationId = intent.getStringExtra("push_notification_id");

        String reserveEvent = intent.getStringExtra("reserve_event");

        // pushNotificationId is not checked here, so an intent that carries only that id gets a
        // dialog with just the Close button.
        boolean hasTarget = false;
        if (newsId != null) {
            hasTarget = true;
        } else if (couponsId != null) {
            hasTarget = true;
        } else if (ticketsId != null) {
            hasTarget = true;
        } else if (historiesId != null) {
            hasTarget = true;
        } else if(reserveEvent != null) {
            hasTarget = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_notification_title));
        // For appName "Shop" and message "Sale" the text is "[Shop]  Sale", with two spaces after
        // the bracket.
        builder.setMessage("[" + appName + "]  " + message);
        builder.setIcon(2131230978);

        if (hasTarget) {
            // The lambda captures appId and reserveEvent from this call. The ids read from the
            // fields come from the latest handleIntent.
            builder.setPositiveButton(getString(R.string.dialog_button_open), (dialog, which) -> {
                openApp(appId, reserveEvent, dialog, which);
            });
        }

        builder.setNegativeButton(getString(R.string.dialog_button_close), (dialog, which) -> {
            dismissAlert(dialog, which);
        });

        // Back presses and outside touches do not close the dialog, so one of the two buttons has
        // to be used.
        builder.setCancelable(false);

        builder.create().show();
    }

    /**
     * Rootアクティビティーを呼び出す。
     */
    private void openApp(String appId, String reserveEvent, DialogInterface dialog, int which) {
        actionTaken = true;
        // Passes only app_id and the type "notification_sleep_alert" to RootActivityImpl. The
        // content ids go through AppSettings below, not through the intent.
        Intent nextIntent = new Intent(this, RootActivityImpl.class);
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        nextIntent.putExtras(bundle);
        nextIntent.setType("notification_sleep_alert");
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextIntent);
        AppSettings.getInstance(getApplicationContext()).setPushPending(true);
        AppSettings.getInstance(getApplicationContext()).setPushPending(true);
        // Each id is saved only when present and is keyed by appId, so a null id leaves any
        // earlier saved value alone.
        if (newsId != null) {
            AppSettings.getInstance(getApplicationContext()).setNotificationNewsId(appId, newsId);
        }
        if (couponsId != null) {
            AppSettings.getInstance(getApplicationContext()).setNotificationCouponsId(appId, couponsId);
        }
        if (ticketsId != null) {
            AppSettings.getInstance(getApplicationContext()).setNotificationTicketsId(appId, ticketsId);
        }
        if (historiesId != null) {
            AppSettings.getInstance(getApplicationContext()).setNotificationHistoriesId(appId, historiesId);
        }
        if (pushNotificationId != null) {
            AppSettings.getInstance(getApplicationContext()).setPushNotificationId(appId, pushNotificationId);
        }
        if (reserveEvent != null) {
            AppSettings.getInstance(getApplicationContext()).putString("reserve_event", reserveEvent);
        }
    }

    /**
     * アラートを閉じる。
     */
    private void dismissAlert(DialogInterface dialog, int which) {
        actionTaken = true;
        // Ends this activity so the alert window goes away along with the dialog.
        finish();
    }

}
