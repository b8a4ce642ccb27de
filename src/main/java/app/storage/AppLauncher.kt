/*
 * Launches another installed app by package name. If messageText is set, it first turns the launch
 * intent into a view intent carrying that text. When the package has no launch intent, a
 * non-cancelable dialog shows the error message and calls onError once it is closed.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import jp.gartador.rakuen.R

class AppLauncher(private val context: Context, private var messageText: String?) {
    private fun showErrorDialog(message: String, onError: () -> Unit) {
        AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.dialog_confirm_title))
            setMessage(message)
            setPositiveButton(context.getString(R.string.dialog_button_close)) { _, _ -> onError.invoke() }
            setCancelable(false)
        }.show()
    }

    fun openApp(packageName: String, errorMessage: String, onAppStarted: () -> Unit, onError: () -> Unit) {
        val pm = context.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(packageName)
        launchIntent?.also {
            messageText?.also { txt ->
                it.action = Intent.ACTION_VIEW
                // Uri.encode escapes spaces and reserved characters, so the text "a b&c" goes into
                // the query as "a%20b%26c".
                it.data = Uri.parse("line://msg/text/?${Uri.encode(txt)}")
            }
            context.startActivity(it)
            onAppStarted.invoke()
        } ?: showErrorDialog(errorMessage, onError)
    }

    companion object
}
