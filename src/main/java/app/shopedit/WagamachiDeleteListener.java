/*
 * Confirms and removes one shop entry from the Wagamachi edit list when its swiped-out delete
 * button is tapped. Every tap shows a dialog naming the app and the member number stored for its
 * shop ID; there is no duplicate check or immediate path. Yes runs the nested positive listener,
 * which drops the installed item on the activity and then removes the row through the adapter,
 * while cancel changes nothing.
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

class WagamachiDeleteListener implements View.OnClickListener {

    final WagamachiShopEditAdapter adapter;
    final ShopInfo shopItem;
    final WagamachiShopEditAdapter.WagamachiViewHolder holder;

    WagamachiDeleteListener(WagamachiShopEditAdapter adapter, ShopInfo shopItem, WagamachiShopEditAdapter.WagamachiViewHolder holder) {
        this.adapter = adapter;
        this.shopItem = shopItem;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {

        String memberNumber = AppSettings.getInstance(adapter.context).getUserId(String.valueOf(shopItem.getShopId()));
        String title = adapter.context.getResources().getString(R.string.dialog_confirm_title);
        String msg = adapter.context.getResources().getString(R.string.app_delete_attention) + "\nAPP :" + shopItem.getName() + "\nモバイル会員番号 :" + memberNumber;
        String buttonYes = adapter.context.getResources().getString(R.string.dialog_button_yes);
        String buttonCancel = adapter.context.getResources().getString(R.string.dialog_button_cancel);

        Dialog dialog = new AlertDialog.Builder(adapter.context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(buttonYes, new WagamachiPositiveListener(this))
            .setNegativeButton(buttonCancel, new WagamachiNegativeListener(this))
            .show()
        ;

        // Applied after show(), so back and outside taps cannot close the dialog; only the two
        // buttons do.
        dialog.setCancelable(false);
        // android.R.id.message exists only after show() has built the dialog.
        TextView msgTxt = dialog.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }


    //　YESボタン: 登録を外し、行を一覧から消す (一覧は並べ替え画面の shops と同じもの)
    static class WagamachiPositiveListener implements DialogInterface.OnClickListener {
        private final WagamachiDeleteListener owner;

        WagamachiPositiveListener(WagamachiDeleteListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ShopInfo item = owner.shopItem;
            // Unregisters before removeItem; the position is read now because drags and earlier
            // deletions may have moved the row since binding.
            owner.adapter.activity.removeInstalledItem(String.valueOf(item.getAppId()), String.valueOf(item.getShopId()));
            owner.adapter.removeItem(owner.holder.getAdapterPosition());
        }
    }

    //　NOボタン
    static class WagamachiNegativeListener implements DialogInterface.OnClickListener {
        WagamachiNegativeListener(WagamachiDeleteListener owner) {
        }

        /**
         * Empty; AlertDialog dismisses itself on any button, leaving list and registration
         * unchanged.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }
}
