/*
 * Keeps at most one dialog, created by attach, and shows or dismisses it only when its showing
 * state calls for it; before attach runs, every call does nothing.
 */
package app.dialog

import android.content.Context
import android.app.Dialog
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

class DialogHolder : Overlay {

    private var dialog: DialogContent<*>? = null

    override fun show() {
        // Comparing with false, rather than negating, also skips a null dialog, because null
        // equals neither false nor true.
        if (dialog?.isShowing == false) {
            dialog?.show()
        }
    }

    override fun hide() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    override fun reset() {
        // Only reads the state; nothing is changed
        dialog?.isShowing
    }

    override fun <T : ViewBinding> attach(
        context: Context, themeResId: Int?, inflater: (LayoutInflater) -> T,
        onBindView: (T) -> Unit, configureDialog: ((Dialog) -> Unit)?,
    ) {
        // Only builds the dialog; show must still be called to display it.
        dialog = DialogContent(context, themeResId, inflater, onBindView, configureDialog)
    }

    inner class DialogContent<T : ViewBinding>(
        context: Context, themeResId: Int?, inflater: (LayoutInflater) -> T,
        onBindView: (T) -> Unit, configureDialog: ((Dialog) -> Unit)?,
    )
        : DialogBase<T>(context, themeResId, inflater, onBindView, configureDialog)
}
