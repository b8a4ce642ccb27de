/*
 * onClick ignores which button was pressed, so it dismisses the dialog for any button it is
 * attached to.
 */
package app.mycar;

import android.content.DialogInterface;

/**
 * Cancels image deletion: the dialog closes and the car keeps its image.
 */
class DeleteImageCancelListener implements DialogInterface.OnClickListener {

    final ImageLongClickListener l;

    DeleteImageCancelListener(ImageLongClickListener l) {
        this.l = l;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Noの処理
        dialog.dismiss();
    }
}
