/*
 * Removes one shop entry from the Omise edit list when its delete button is tapped. If another
 * entry has the same shop ID, removal happens at once. Otherwise a dialog asks first. Both paths
 * run the same steps in order: drop the installed item on the activity, remove the row from the
 * adapter, then pass the adapter's list to the edit fragment.
 */
package app.shopedit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.settings.ShopInfo;

import jp.gartador.rakuen.R;

import app.storage.AppSettings;

class OmiseDeleteListener implements View.OnClickListener {

    final OmiseShopEditAdapter adapter;
    final ShopInfo shopInfo;
    final OmiseShopEditAdapter.OmiseViewHolder holder;

    OmiseDeleteListener(OmiseShopEditAdapter adapter, ShopInfo shopInfo, OmiseShopEditAdapter.OmiseViewHolder holder) {
        this.adapter = adapter;
        this.shopInfo = shopInfo;
        this.holder = holder;
    }
    @Override
    public void onClick(View v) {
        // The tapped entry's own URL equals its own, so only a second entry counts; e.g. entries
        // with shop ID 5 and URLs A and B make a tap on either skip the dialog.
        if(adapter.hasDuplicateEntry(shopInfo.getUrl(), shopInfo.getShopId())){
            adapter.activity.removeInstalledItem(String.valueOf(shopInfo.getAppId()), String.valueOf(shopInfo.getShopId()));
            // The position is read at tap time because drags and earlier removals shift rows after
            // binding.
            adapter.removeItem(holder.getAdapterPosition());
            ((app.fensanor.EditShopFragment) adapter.activity.omiseEditShopFragment).updateShopList(adapter.items);
        }
        else {
            String memberNumber = AppSettings.getInstance(adapter.context).getUserId(String.valueOf(shopInfo.getShopId()));
            String title = adapter.context.getResources().getString(R.string.dialog_confirm_title);
            String msg = adapter.context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + shopInfo.getName() + "\nモバイル会員番号 :" + memberNumber;
            String buttonYes = adapter.context.getResources().getString(R.string.dialog_button_yes);
            String buttonCancel = adapter.context.getResources().getString(R.string.dialog_button_cancel);

            Dialog dialog = new AlertDialog.Builder(adapter.context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(buttonYes, new OmisePositiveListener(this))
                .setNegativeButton(buttonCancel, new OmiseNegativeListener(this))
                .show()
            ;

            // Applied after show(); with it false, back and outside taps do not close the dialog,
            // so only the two buttons end it.
            dialog.setCancelable(false);
            // The message view exists only once show() has built the dialog.
            TextView msgTxt = dialog.findViewById(android.R.id.message);
            msgTxt.setGravity(Gravity.CENTER);
        }
    }

    //　YESボタン: 登録を外し、行を一覧から消す
    static class OmisePositiveListener implements DialogInterface.OnClickListener {
        private final OmiseDeleteListener owner;

        OmisePositiveListener(OmiseDeleteListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Same steps as the immediate path in onClick, so both leave the list and fragment
            // alike.
            ShopInfo info = owner.shopInfo;
            owner.adapter.activity.removeInstalledItem(String.valueOf(info.getAppId()), String.valueOf(info.getShopId()));
            owner.adapter.removeItem(owner.holder.getAdapterPosition());
            ((app.fensanor.EditShopFragment) owner.adapter.activity.omiseEditShopFragment).updateShopList(owner.adapter.items);
        }
    }

    //　NOボタン
    static class OmiseNegativeListener implements DialogInterface.OnClickListener {
        OmiseNegativeListener(OmiseDeleteListener owner) {
        }

        /**
         * Empty; AlertDialog dismisses itself on a button click, leaving the entry and list
         * unchanged.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
