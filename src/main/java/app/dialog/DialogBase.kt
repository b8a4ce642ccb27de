package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import app.callback.Callback

/**
 * A dialog built from an optional layout: on create the layout is set, then inflater and
 * onBindView run; onDismiss runs whenever the dialog is dismissed.
 */
open class DialogBase(
    context: Context,
    private val layoutId: Int?,
    private val inflater: Callback,
    private val onBindView: Callback,
    private val onDismiss: Callback?,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutId?.let { setContentView(it) }
        inflater.invoke(this)
        onBindView.invoke(this)
        setOnDismissListener { onDismiss?.invoke(this) }
    }
}
