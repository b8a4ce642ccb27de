package app.callback

import android.app.Dialog

/**
 * A step of a dialog's life (inflate, bind views, dismiss), called with the dialog.
 */
fun interface Callback {
    fun invoke(dialog: Dialog)
}
