/*
 * Function object that marks a passed Dialog non-cancelable, so the back key cannot dismiss it.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.app.Dialog

internal object DialogCancelOffA : (Dialog) -> Unit {
    fun disableCancel(dialog: Dialog) {
        dialog.setCancelable(false)
    }

    override fun invoke(p0: Dialog) {
        disableCancel(p0)
    }
}
