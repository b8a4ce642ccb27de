/*
 * Shows a two-button confirmation dialog and passes the user's choice to a caller-supplied
 * DialogCallback.
 */
package jp.gartador.rakuen.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class  AlertDialogHelper {

    /**
     * The dialog is built on this context each time showConfirmDialog runs.
     */
    private Context context;

    /**
     * Each button tap calls exactly one of these methods.
     */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
    }

    public AlertDialogHelper(Context context) {
        this.context = context;
    }
    /**
     * The positive button calls onPositive and the negative button calls onNegative.
     */
    private static void invokePositive(DialogCallback callback, DialogInterface dialog, int which) {
        callback.onPositive();

    }

    // Helper method for the lambda-based negative button click listener
    private static void invokeNegative(DialogCallback callback, DialogInterface dialog, int which) {
        callback.onNegative();
        // The dialog is dismissed after the callback returns, so the callback still runs while the
        // dialog is showing.
        dialog.dismiss();
    }

    /**
     * Builds a new dialog on each call. The callback must be non-null, because a tap calls it
     * directly.
     */
    public void showConfirmDialog(String title, String message, String positiveText, String negativeText, DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveText, (dialog, which) -> {
            invokePositive(callback, dialog, which);
        });

        builder.setNegativeButton(negativeText, (dialog, which) -> {
            invokeNegative(callback, dialog, which);
        });


        builder.show();
    }

}
