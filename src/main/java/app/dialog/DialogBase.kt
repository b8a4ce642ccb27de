/*
 * Builds a Dialog whose content comes from caller-supplied lambdas instead of a layout id. The
 * binding is created anew in each onCreate and kept nowhere, so its views are reachable only
 * inside onBindView.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * A dialog in the given theme whose content is a view binding: on create the binding is
 * inflated and set as the content, then bound, then the dialog itself is configured (for
 * example made non-cancelable).
 */
open class DialogBase<T : ViewBinding>(
    context: Context,
    themeResId: Int?,
    private val inflater: (LayoutInflater) -> T,
    private val onBindView: (T) -> Unit,
    private val configureDialog: ((Dialog) -> Unit)?,
) : Dialog(context, themeResId ?: 0) {

    /**
     * A null themeResId reaches Dialog as 0, which selects the context's default dialog theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = inflater.invoke(layoutInflater)
        setContentView(binding.root)
        onBindView.invoke(binding)
        configureDialog?.invoke(this)
    }
}
