/*
 * Turns an incoming broadcast into an alert screen by copying its "message" and "UUID" extras into
 * iBeaconAlertDialogActivity, under the keys "message" and "uuid".
 */
package app.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.rakuen.beacon.service.iBeaconAlertDialogActivity;

public class BeaconAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //通知内容を受け取る
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");
        Intent dialogIntent = new Intent(context, iBeaconAlertDialogActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The receiver's context is not an activity, so the launch needs NEW_TASK; CLEAR_TOP
        // closes any activities stacked above an existing dialog instance in its task.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setType("notification");

        dialogIntent.putExtra("message",message);
        dialogIntent.putExtra("uuid",uuid);
        context.startActivity(dialogIntent);
    }

}
