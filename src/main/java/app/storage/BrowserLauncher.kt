/*
 * Sends an ACTION_VIEW intent for a URL so that another app shows it.
 */
package app.storage

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens a URL in the device's browser.
 */
object BrowserLauncher {

    @JvmStatic
    fun openUrl(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the URL, the failure is only logged and the caller gets no
            // signal.
            e.printStackTrace()
        }
    }
}
