/*
 * Makes the dialog non-cancelable, so back presses and outside touches don't dismiss it.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.app.Dialog

internal object NonCancelableDialogSetter : (Dialog) -> Unit {
    override fun invoke(p1: Dialog) { p1.setCancelable(false) }
}
