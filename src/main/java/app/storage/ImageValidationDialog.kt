/*
 * Shows an image validation error dialog whose close button dismisses it. After show(), when the
 * dialog has a window, the window attributes are copied and widened to full width, and cancelable
 * is applied the same way.
 */
package app.storage

import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager
import jp.gartador.rakuen.R

class ImageValidationDialog(private val context: Context) {
    private var dialog: AlertDialog? = null

    fun showImageError(cancelable: Boolean) {
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dialog_error_title)
            .setMessage(R.string.dialog_message_validate_image)
            .setPositiveButton(R.string.dialog_button_close) { _, _ ->
                dialog!!.dismiss()
            }.show()
        val params = WindowManager.LayoutParams().apply { copyFrom(dialog?.window?.attributes) }
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
        dialog?.setCancelable(cancelable)
    }
}
