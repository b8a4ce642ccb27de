package app.dialog

import android.content.Context
import app.callback.Callback

class DialogHolder : Overlay {

    /**
     * Stays null until attach runs, so every call before then does nothing.
     */
    private var dialog: DialogContent? = null

    override fun hide() {
        if (dialog?.isShowing == false) {
            dialog?.show()
        }
    }

    override fun show() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    override fun reset() {
        // Only reads the state; nothing is changed
        dialog?.isShowing
    }

    override fun attach(
        context: Context, layoutId: Int?, inflater: Callback,
        onBindView: Callback, onDismiss: Callback?,
    ) {
        // Each call builds a new DialogContent and replaces the previous one without dismissing
        // it.
        dialog = DialogContent(context, layoutId, inflater, onBindView, onDismiss)
    }

    /**
     * An inner class, so each instance keeps a reference to its DialogHolder.
     */
    inner class DialogContent(
        context: Context, layoutId: Int?, inflater: Callback,
        onBindView: Callback, onDismiss: Callback?,
    )
        : DialogBase(context, layoutId, inflater, onBindView, onDismiss)
}
