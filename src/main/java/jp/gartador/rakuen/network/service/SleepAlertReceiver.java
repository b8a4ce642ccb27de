/*
 * Takes a broadcast whose "reciever" extra equals "reciever" and forwards its message, app name,
 * app id and four content ids to SleepAlertDialogActivity as a "notification"-typed intent. Any
 * other broadcast is ignored.
 */
package jp.gartador.rakuen.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String reciever = intent.getStringExtra("reciever");
        // Checking for null first means a broadcast without this extra is ignored rather than
        // throwing.
        if (reciever != null && reciever.equals("reciever")) {
            String message = intent.getStringExtra("message");
            String appName = intent.getStringExtra("app_name");
            String appId = intent.getStringExtra("app_id");
            String newsId = intent.getStringExtra("news_id");
            String couponsId = intent.getStringExtra("coupons_id");
            String ticketsId = intent.getStringExtra("tickets_id");
            String historiesId = intent.getStringExtra("histories_id");
            Intent dialogIntent = new Intent(context, SleepAlertDialogActivity.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A receiver's Context is not an activity, so a new-task flag is needed to start one
            // from here.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This type is what SleepAlertDialogActivity.onNewIntent checks before it handles a
            // repeat delivery.
            dialogIntent.setType("notification");
            dialogIntent.putExtra("message", message);
            dialogIntent.putExtra("app_name", appName);
            dialogIntent.putExtra("app_id", appId);
            // Extras that were absent are passed on as null, which the dialog treats as no target
            // for that id.
            dialogIntent.putExtra("news_id", newsId);
            dialogIntent.putExtra("coupons_id", couponsId);
            dialogIntent.putExtra("tickets_id", ticketsId);
            dialogIntent.putExtra("histories_id", historiesId);
            context.startActivity(dialogIntent);
        }
    }
}
