/*
 * Handles a tap on the delete control of one app row, holding that row's ShopInfo, the owning
 * AppEditAdapter and the row's view holder. When hasConflict finds another listed entry for the
 * same shop with a different app id, the entry is removed at once; otherwise a confirmation dialog
 * decides. Either path calls removeInstalledItem, then removeItem, then hands the adapter's list
 * to the activity's edit fragment.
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

class AppDeleteListener implements View.OnClickListener {
    final ShopInfo item;
    final AppEditAdapter adapter;
    final AppEditAdapter.AppEditViewHolder holder;

    AppDeleteListener(AppEditAdapter adapter, ShopInfo item, AppEditAdapter.AppEditViewHolder holder) {
        this.item = item;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Example: with entries (app 5, shop 3) and (app 7, shop 3), deleting app 5 finds app 7
        // under shop 3, so no dialog appears; a lone entry for shop 3 gets the dialog.
        if (adapter.hasConflict(String.valueOf(item.getAppId()), item.getShopId())) {
            adapter.activity.removeInstalledItem(String.valueOf(item.getAppId()), String.valueOf(item.getShopId()));
            // The position is read at tap time, not at binding, because drags may have moved the
            // row since.
            adapter.removeItem(holder.getAdapterPosition());
            ((app.rennenia.RenneNiaEditShopFragment) adapter.activity.renneNiaEditShopFragment).setShops(adapter.items);
        } else {
            AppSettings appSettings = AppSettings.getInstance(adapter.context);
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

            // Set after show(), so the back key and outside taps cannot dismiss the dialog and the
            // user must pick a button; the message view is looked up once the dialog is shown,
            // then centered.
            alertDialog.setCancelable(false);
            TextView textView = alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
        }
    }


    //　YESボタン
    private class ConfirmListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            adapter.activity.removeInstalledItem(String.valueOf(item.getAppId()), String.valueOf(item.getShopId()));
            adapter.removeItem(holder.getAdapterPosition());
            ((app.rennenia.RenneNiaEditShopFragment) adapter.activity.renneNiaEditShopFragment).setShops(adapter.items);
        }
    }

    //　NOボタン
    private class CancelListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
