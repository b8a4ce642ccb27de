/*
 * Keeps the one AlertDialog made by create and shows, hides or forgets it on request.
 */
package dialog

import android.app.AlertDialog
import android.content.Context

class DialogControllerImpl : DialogController {

    private var dialog: AlertDialog? = null

    override fun create(context: Context, themeResId: Int, onCancel: () -> Unit, build: DialogBuilder.() -> Unit, onDismiss: () -> Unit) {
        val builder = DialogBuilder(context, themeResId)
        // Listeners go onto the builder before build runs, because the builder applies them when
        // show or create makes the dialog.
        builder.builder.setOnCancelListener { onCancel() }
        builder.builder.setOnDismissListener { onDismiss() }
        builder.build()
        // A dialog that the build block showed is kept; otherwise an unshown one is created here
        // for a later show.
        dialog = builder.shown?.dialog ?: builder.builder.create()
    }

    override fun show() {
        // With no dialog the comparison is false, so nothing happens before create or after reset.
        if (dialog?.isShowing == false) dialog?.show()
    }

    override fun dismiss() {
        if (dialog?.isShowing == true) dialog?.dismiss()
    }

    override fun reset() {
        dismiss()
        dialog = null
    }
}
