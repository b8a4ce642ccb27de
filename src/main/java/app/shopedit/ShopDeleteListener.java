/*
 * Handles a tap on the delete control of one shop row by showing a confirmation dialog every time,
 * with no hasConflict check. The dialog shows the row's name and the user id that AppSettings
 * stores for the row's shop id. On the positive button, ConfirmListener removes the entry and
 * hands the adapter's list to the activity's shop edit fragment; the negative button's listener
 * does nothing, so the dialog just closes.
 */
package app.shopedit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.settings.ShopInfo;

import app.storage.AppSettings;

class ShopDeleteListener implements View.OnClickListener {
    final ShopInfo item;
    final ShopEditAdapter adapter;
    final ShopEditAdapter.ShopEditViewHolder holder;

    ShopDeleteListener(ShopEditAdapter adapter, ShopInfo item, ShopEditAdapter.ShopEditViewHolder holder) {
        this.item = item;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        AppSettings appSettings = AppSettings.getInstance(adapter.context);
        // Looked up by the shop id as a string, and appended to the message unchanged.
        String mobileUserId = appSettings.getUserId(String.valueOf(item.getShopId()));

        String title = adapter.context.getResources().getString(jp.gartador.rakuen.R.string.dialog_confirm_title);
        String msg = adapter.context.getResources().getString(jp.gartador.rakuen.R.string.app_delete_attention) + "\n" +"APP :"+ item.getName()+"\nモバイル会員番号 :"+mobileUserId;
        String okButton = adapter.context.getResources().getString(jp.gartador.rakuen.R.string.dialog_button_yes);
        String noButton = adapter.context.getResources().getString(jp.gartador.rakuen.R.string.dialog_button_cancel);

        Dialog alertDialog = new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okButton, new ConfirmListener())
                .setNegativeButton(noButton, new CancelListener()).show();

        // Called after show(), so back and outside taps cannot dismiss the dialog; the message
        // view is found in the shown dialog and centered.
        alertDialog.setCancelable(false);
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    //　YESボタン
    private class ConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the installed entry by app id and shop id, then drops the row
            // by its current adapter position, since the bound position may have changed after
            // drags, and passes the list to the fragment.
            adapter.activity.removeInstalledItem(String.valueOf(item.getAppId()), String.valueOf(item.getShopId()));
            adapter.removeItem(holder.getAdapterPosition());
            ((app.myshop.EditShopFragment) adapter.activity.shopEditFragment).setShopList(adapter.items);
        }
    }

    //　NOボタン
    private class CancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
