package app.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.rakuen.beacon.service.iBeaconAlertDialogActivity;

/**
 * Forwards a beacon alert to the dialog activity, copying "message" and the "UUID" extra under the
 * lowercase key "uuid"; either may be null if the sender omitted it.
 */
public class BeaconAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //通知内容を受け取る
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");
        Intent intent2 = new Intent(context, iBeaconAlertDialogActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A receiver has no activity task, so NEW_TASK is required for startActivity from this
        // context.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent2.setType("notification");

        intent2.putExtra("message",message);
        intent2.putExtra("uuid",uuid);
        context.startActivity(intent2);
    }

}
