/*
 * Same initializer under another name; it turns off cancellation for the dialog passed in.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.app.Dialog

class DismissLockDialogInit : (Dialog) -> Unit {
    override operator fun invoke(dialog: Dialog) {

        dialog.setCancelable(false)
    }

}
