/*
 * Configures a dialog so that neither a back press nor a tap outside it can dismiss it.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.app.Dialog

class NonCancelableDialogInit : (Dialog) -> Unit {
    override operator fun invoke(dialog: Dialog) {

    // ダイアログの外側タップで閉じない
        dialog.setCancelable(false)
    }

}
