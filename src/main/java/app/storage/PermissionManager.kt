/*
 * Runs the runtime permission flow for one PermissionRequester at a time through a single shared
 * instance. start stores the activity, requester and callback, then either reports a grant at
 * once, shows a rationale, or asks the system. The activity must pass the system's answer to
 * onRequestPermissionsResult. That method reports the grant, offers the rationale again, or treats
 * the request as denied and may point the user to the app's settings screen. Each new start
 * replaces the stored state, so dialogs and callbacks always work on the latest request.
 */
package app.storage

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl

internal class PermissionManager {
    /**
     * Set by start and read by every later step; each private step stops quietly when it is null.
     */
    private var permission: PermissionRequester? = null
    /**
     * Dereferenced with !! in the dialogs and permission checks, so start must run before any of
     * them.
     */
    private var activity: RootActivityImpl? = null

    private var callback: PermissionResultListener? = null

    private fun onDenied(requestCode: Int) {
        @Suppress("NAME_SHADOWING") val permission = permission ?: return

        // A permanently denied request only reports the denial; otherwise the denial is reported
        // and then the dialog leading to app settings is shown.
        if (permission.isPermanentlyDenied()) {
            callback?.onPermissionDenied(requestCode)
            return
        }
        callback?.onPermissionDenied(requestCode)
        showAppInfoDialog()
    }

    private fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionResultListener) {
        activity?.also { activity ->
            when {
                // Permissions that are already held skip the system prompt and are reported as
                // granted straight to the listener.
                !hasPermissions(permissions) -> {
                    if (shouldShowRationale(permissions)) {
                        onRationale(requestCode)
                    } else {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode)
                    }
                }
                else -> listener.onPermissionGranted(requestCode)
            }
        }
    }

    private fun onRationale(requestCode: Int) {
        @Suppress("NAME_SHADOWING") val permission = permission ?: return

        when {
            // When the requester skips the rationale, its cancellation is reported instead of
            // showing a dialog.
            permission.isRationaleSkipped() -> callback?.onRationaleCancelled(requestCode)
            else -> showRationaleDialog()
        }
    }

    private fun showRationaleDialog() {
        @Suppress("NAME_SHADOWING") val permission = permission ?: return

        val message = permission.getMessage()
        val proceed = activity!!.getString(R.string.error_permission_dialog_proceed)
        val notProceed = activity!!.getString(R.string.error_permission_dialog_not_proceed)
        AlertDialog.Builder(activity!!).apply {
            setMessage(message)
            if (!TextUtils.isEmpty(permission.getTitle())) {
                setTitle(permission.getTitle())
            }
            // Proceed asks again with the requester's own permissions and code, so the outcome
            // comes back through onRequestPermissionsResult.
            setPositiveButton(proceed) { _: DialogInterface, _: Int ->
                ActivityCompat.requestPermissions(
                    activity!!,
                    permission.getPermissions(),
                    permission.getRequestCode()
                )
            }
            setNegativeButton(notProceed) { _: DialogInterface, _: Int ->
                callback?.onRationaleCancelled(permission.getRequestCode())
            }
        }.create().apply {
            // The dialog cannot be cancelled or closed by a touch outside it, so the user must
            // pick one of the two buttons.
            show()
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    private fun showAppInfoDialog() {
        @Suppress("NAME_SHADOWING") val permission = permission ?: return

        val message = permission.getAppInfoMessage()
        val settings = activity!!.getString(R.string.error_permission_dialog_go_to_app_info)
        AlertDialog.Builder(activity!!).apply {
            setMessage(message)
            if (!TextUtils.isEmpty(permission.getAppInfoTitle())) {
                setTitle(permission.getAppInfoTitle())
            }
            setPositiveButton(settings) { _: DialogInterface, _: Int ->
                openAppSettings()
            }
        }.create().apply {
            // Only the settings button is offered, and back does not dismiss the dialog.
            setCancelable(false)
            show()
        }
    }

    private fun openAppSettings() {
        @Suppress("NAME_SHADOWING") val activity = activity ?: return

        // Opens this package's details page in a new task that is kept out of the back history and
        // out of recents.
        val intent = Intent().apply {
            setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:${activity.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        activity.startActivity(intent)
    }

    private fun allGranted(results: IntArray): Boolean {
        // An empty results array counts as not granted. For [GRANTED, DENIED] one entry passes the
        // filter, so the count is 1 and the answer is false.
        if (results.isEmpty()) return false

        return results
            .filter { it != PackageManager.PERMISSION_GRANTED }
            .count() == 0
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            allGranted(grantResults) -> callback?.onPermissionGranted(requestCode)
            // The order matters: a full grant wins, then a rationale if any permission still
            // allows one, and only after both comes denial.
            shouldShowRationale(permissions) -> onRationale(requestCode)
            else -> onDenied(requestCode)
        }
    }

    /**
     * True when the request that start() made last has this code: only its result is handed here.
     */
    fun isRequesting(requestCode: Int) = permission?.getRequestCode() == requestCode

    fun start(activity: RootActivityImpl, permission: PermissionRequester) {
        this.activity = activity
        this.permission = permission
        this.callback = permission.getCallback()
        this.permission?.also { requestPermissions(it.getPermissions(), it.getRequestCode(), it.getCallback()) }
    }

    /**
     * True if the platform says to show a rationale for any one permission in the array.
     */
    fun shouldShowRationale(permissions: Array<out String>) = permissions.any { permission ->
        ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permission)
    }

    protected fun hasPermissions(permissions: Array<out String>): Boolean {
        permissions.forEach {
            val result = ContextCompat.checkSelfPermission(activity!!, it)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * lazy creates one instance on first access, and all callers share it.
         */
        private val helper = lazy { PermissionManager() }

        val instance get() = helper.value
    }
}
