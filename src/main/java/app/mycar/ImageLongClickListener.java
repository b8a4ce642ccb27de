/*
 * Attached by the adapter to each page's car image. On a long press it offers to delete the chosen
 * image, but only when a non-empty image URL is stored for that page's car, keyed by the car's
 * latest resource id. The Yes button gets a DeleteImageConfirmListener built from this listener,
 * which reads adapter, position and imageView back from it to reset the same page. The dialog is
 * made non-cancelable, so back presses and outside touches do not close it.
 */
package app.mycar;

import android.view.View;
import android.widget.ImageView;

import app.settings.CarInfoList;
import app.storage.AppSettings;

import jp.gartador.rakuen.R;

class ImageLongClickListener implements View.OnLongClickListener {

    final MyCarDataAdapter adapter;
    final int position;
    final ImageView imageView;

    ImageLongClickListener(MyCarDataAdapter adapter, int position, ImageView imageView) {
        this.adapter = adapter;
        this.position = position;
        this.imageView = imageView;
    }

    @Override
    public boolean onLongClick(View v){
        if(!AppSettings.getInstance(adapter.context).getCarImageUrl(((CarInfoList)adapter.cars.get(position)).getLatestResource()).equals("")) {
            String dialogTitle = adapter.activity.getResources().getString(R.string.dialog_confirm_title);
            String deleteMessage = adapter.activity.getResources().getString(R.string.dialog_confirm_delete);
            String dialogButtonYes = adapter.activity.getResources().getString(R.string.dialog_button_yes);
            String dialogButtonCancel = adapter.activity.getResources().getString(R.string.dialog_button_cancel);
            new android.app.AlertDialog.Builder(adapter.context)
                    .setTitle(dialogTitle)
                    .setMessage(deleteMessage)
                    .setPositiveButton(dialogButtonYes, new DeleteImageConfirmListener(this))
                    .setNegativeButton(dialogButtonCancel, new DeleteImageCancelListener(this))
                    .show()
                    .setCancelable(false);
        }
        // Returning true consumes the long press, so it is not also handled as a normal press.
        return true;
    }
}
