/*
 * Turns an Intent that carries push-notification data into on-screen results: opening a web URL,
 * showing news or a coupon, syncing a message, or presenting a modal dialog. handleIntent is the
 * entry point. It picks a path by the intent's type, either reading a parcelled payload or
 * building one from string extras and JSON action and destination strings. Calls to
 * ContentNavigationService and the repositories run on a background coroutine scope, while
 * loading-state changes switch to the main thread. The nested dialog fragment calls back into the
 * handler's action and destination routing when its open button is pressed, and the AppSettings
 * pending-push flag is cleared along several of these paths.
 */
package jp.gartador.rakuen.omiseapp.data.model.push

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.cache.BitmapMemoryCache
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.omiseapp.data.repository.MessageRepository
import jp.gartador.rakuen.omiseapp.data.repository.TrackingRepository
import jp.gartador.rakuen.omiseapp.service.ContentNavigationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.storage.AppSettings
import org.apache.commons.lang.math.NumberUtils
import org.json.JSONObject
import loader.BitmapResourceLoader

class PushMessageHandler(
    val activity: RootActivityImpl?,
    private val intent: Intent?,
) {
    /**
     * Each launch on this scope runs on its own on a background pool thread, so a navigation call
     * and a tracking report started after it may finish in either order.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val service = ContentNavigationService(activity)

    companion object {
        private const val TAG = "PushMessageHandler"
    }

    /**
     * Returns without doing anything when there is no action. Only type "url" navigates, but any
     * action, whatever its type, still launches the access report.
     */
    private fun handleAction(payloadData: PushPayloadData) {
        val action = payloadData.action ?: return
        if (action.type == "url") {
            val param = action.param
            scope.launch {
                service.openWebUrlSuspend(param)
            }
        }
        scope.launch {
            saveNotification(payloadData)
        }
    }

    /**
     * Destination ids are checked in a fixed priority: news, coupon, v2 coupon, then the message
     * flag. The first non-blank id wins, so a destination holding both a news id and a coupon id
     * opens only the news. isMessage counts only when all three ids are blank, and the access
     * report at the end is launched whichever branch ran, even if none matched.
     */
    private fun handleDestination(payloadData: PushPayloadData) {
        val destination = payloadData.destination ?: return
        val newsId = destination.userNewsId
        if (!newsId.isNullOrBlank()) {
            scope.launch {
                service.checkNewsSuspend(newsId)
            }
        } else {
            val couponId = destination.userCouponId
            if (!couponId.isNullOrBlank()) {
                scope.launch {
                    service.checkCouponSuspend(couponId)
                }
            } else {
                val v2CouponId = destination.userV2CouponId
                if (!v2CouponId.isNullOrBlank()) {
                    scope.launch {
                        service.showV2Coupon(v2CouponId)
                    }
                } else if (destination.isMessage) {
                    scope.launch {
                        handleUserNotification(payloadData)
                    }
                }
            }
        }
        scope.launch {
            saveNotification(payloadData)
        }
    }

    /**
     * The sync is gated on userNotificationId but sends notificationId. A null appId or
     * notificationId throws, and the catch logs it and clears the loading state.
     */
    private suspend fun handleUserNotification(payloadData: PushPayloadData) {
        try {
            val impl = activity ?: return
            val userNotificationId = payloadData.userNotificationId
            if (userNotificationId.isNullOrBlank()) return

            // The loading indicator touches the activity's views, so it is switched on from the
            // main thread before the sync starts. The early returns above happen before it is
            // shown, so they leave nothing to clear.
            withContext(Dispatchers.Main) {
                setPushShowing(true)
            }

            val appId = payloadData.appId!!
            val userId = AppSettings.getInstance(impl).getUserId(appId)
            val notificationId = payloadData.notificationId!!

            val handled = MessageRepository.syncNotificationMessage(impl, appId, userId, notificationId)
            if (handled) {
                // The activity refresh and the access report happen only when the repository says
                // the sync was handled. Otherwise the loading state is simply cleared below.
                impl.updateDataAsync(notificationId)
                scope.launch {
                    saveNotification(payloadData)
                }
            }

            withContext(Dispatchers.Main) {
                setPushShowing(false)
            }
        } catch (ex: Exception) {
            SentryLogcatAdapter.e(TAG, "Exception occurred:", ex)
            withContext(Dispatchers.Main) {
                setPushShowing(false)
            }
        }
    }

    /**
     * Reports that the pushed content was accessed, keyed by the non-blank user notification id.
     * Any exception, including a null appId hitting !!, is logged and swallowed, so a failed
     * report never stops the navigation launched alongside it.
     */
    private suspend fun saveNotification(payload: PushPayloadData) {
        try {
            val impl = activity ?: return
            val userNotificationId = payload.userNotificationId
            if (userNotificationId.isNullOrBlank()) return

            val appId = payload.appId!!
            val userId = AppSettings.getInstance(impl).getUserId(appId)

            TrackingRepository.reportPushAccess(impl, appId, userId, userNotificationId)
        } catch (ex: Exception) {
            SentryLogcatAdapter.e(TAG, "Exception occurred:", ex)
        }
    }

    /**
     * Same gating and error handling as saveNotification, but reports a push open. It is launched
     * when a push dialog is shown and when the string-extras path routes a push.
     */
    private suspend fun removeNotification(payload: PushPayloadData) {
        try {
            val impl = activity ?: return
            val userNotificationId = payload.userNotificationId
            if (userNotificationId.isNullOrBlank()) return

            val appId = payload.appId!!
            val userId = AppSettings.getInstance(impl).getUserId(appId)

            TrackingRepository.reportPushOpen(impl, appId, userId, userNotificationId)
        } catch (ex: Exception) {
            SentryLogcatAdapter.e(TAG, "Exception occurred:", ex)
        }
    }

    /**
     * Sets the activity's isLoading2 flag and its loading dialog together; callers must be on the
     * main thread. Does nothing without an activity.
     */
    private fun setPushShowing(isShowing: Boolean) {
        activity?.let {
            it.isLoading2 = isShowing
            it.setLoadingDialog(isShowing)
        }
    }

    /**
     * On API 31 and later the vibrator comes from VibratorManager; older versions use the
     * deprecated VIBRATOR_SERVICE lookup.
     */
    private fun vibrate() {
        val impl = activity ?: return
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = impl.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            impl.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // Timings are 0 ms delay, 100 ms on, 200 ms off, 200 ms on. A repeat index of -1 plays the
        // pattern once.
        val timings = longArrayOf(0, 100, 200, 200)
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
    }

    /**
     * Returns early when there is no fragment manager or no fragment under the tag. A showing
     * dialog is dismissed and onDismiss is called by hand. The fragment is then removed even if it
     * is not a DialogFragment.
     */
    private fun dismissDialog(fm: FragmentManager?, tag: String) {
        if (fm == null) return
        val fragment = fm.findFragmentByTag(tag) ?: return
        if (fragment is DialogFragment) {
            val dialog = fragment.dialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
                fragment.onDismiss(dialog)
            }
        }
        val ft = fm.beginTransaction()
        ft.remove(fragment)
        ft.commit()
        // Running the removal at once ensures it completes before showDialog adds a new fragment
        // under the same tag.
        fm.executePendingTransactions()
        // The pending flag is cleared only when an old fragment under this tag was found and
        // removed.
        AppSettings.getInstance(activity).setPushPending(false)
    }

    /**
     * Removing any earlier fragment under "PushMessageDialog" first keeps at most one push dialog
     * attached. Nothing happens when there is no activity.
     */
    fun showDialog(payloadData: PushPayloadData, suppressOpenButton: Boolean) {
        activity?.let { impl ->
            dismissDialog(impl.supportFragmentManager, "PushMessageDialog")
            val fragment = PushMessageDialogFragment.create(this, payloadData, suppressOpenButton)
            fragment.show(impl.supportFragmentManager, "PushMessageDialog")
        }
    }

    fun handleIntent() {
        val currentIntent = intent ?: return
        when (currentIntent.type) {
            "notification_push_alert_access" -> {
                // A payload from a tapped alert only runs handleAction. A destination here is
                // ignored and the pending flag is left as it is.
                val payloadData = currentIntent.extras?.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")
                if (payloadData != null) {
                    handleAction(payloadData)
                }
            }
            "push_notification_received" -> {
                // A push received while the app is open shows a dialog with its open button
                // suppressed, only when title and message are non-empty and the message is not
                // "[]". For example, a message of "[]" gives no vibration, no dialog and no
                // report.
                val payload = currentIntent.extras?.getParcelable<PushPayloadData>("PUSH_PAYLOAD_DATA")
                if (payload != null) {
                    if (payload.title!!.isNotEmpty()) {
                        if (payload.message!!.isNotEmpty() && payload.message != "[]") {
                            vibrate()
                            showDialog(payload, true)
                            scope.launch {
                                removeNotification(payload)
                            }
                        }
                    }
                }
            }
            else -> {
                // Any other type builds the payload from plain string extras. Missing keys default
                // to "", so the title and message checks below see empty strings rather than null.
                val extras = currentIntent.extras
                if (extras != null) {
                    val payloadData = PushPayloadData()
                    payloadData.appId = extras.getString("app_id", "")
                    payloadData.appName = extras.getString("app_name", "")
                    payloadData.title = extras.getString("title", "")
                    payloadData.message = extras.getString("message", "")
                    payloadData.imageUrl = extras.getString("image_url", "")
                    payloadData.userNotificationId = extras.getString("user_notification_id", "")
                    payloadData.notificationId = extras.getString("notification_id", "")

                    // The default "{}" passes this check and parses to an object with no "type",
                    // so no action is set. JSONObject.isNull is also true for an absent key.
                    val actionStr = extras.getString("action", "{}")
                    if (!actionStr.isNullOrEmpty() && actionStr != "[]") {
                        val obj = JSONObject(actionStr)
                        if (!obj.isNull("type")) {
                            val action = Action()
                            action.type = obj.getString("type")
                            // An action is kept only when "type" is present and non-null. A
                            // missing "param" leaves the default param.
                            if (!obj.isNull("param")) {
                                action.param = obj.getString("param")
                            }
                            payloadData.action = action
                        }
                    }

                    val destinationStr = extras.getString("destination", "{}")
                    // An empty object or "[]" means there is no destination. Any other object sets a
                    // destination even when none of its four keys are present.
                    if (!destinationStr.isNullOrEmpty() && destinationStr != "{}" && destinationStr != "[]") {
                        val obj = JSONObject(destinationStr)
                        val destination = Destination()
                        // getBoolean accepts a JSON boolean or the strings "true" and "false".
                        if (!obj.isNull("is_message")) {
                            destination.isMessage = obj.getBoolean("is_message")
                        }
                        if (!obj.isNull("user_coupon_id")) {
                            destination.userCouponId = obj.getString("user_coupon_id")
                        }
                        if (!obj.isNull("user_news_id")) {
                            destination.userNewsId = obj.getString("user_news_id")
                        }
                        if (!obj.isNull("user_v2coupon_id")) {
                            destination.userV2CouponId = obj.getString("user_v2coupon_id")
                        }
                        payloadData.destination = destination
                    }

                    // The open report is launched before routing. An action takes precedence over
                    // a destination, so a payload with both only runs handleAction. The pending
                    // flag is cleared only when one of the two was routed.
                    if (payloadData.title!!.isNotEmpty()) {
                        if (payloadData.message!!.isNotEmpty() && payloadData.message != "[]") {
                            scope.launch {
                                removeNotification(payloadData)
                            }
                            if (payloadData.action != null) {
                                handleAction(payloadData)
                                AppSettings.getInstance(activity).setPushPending(false)
                            } else if (payloadData.destination != null) {
                                handleDestination(payloadData)
                                AppSettings.getInstance(activity).setPushPending(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The payload and the open-button choice ride in the arguments as well, so a dialog made anew
     * from saved state shows them again, with a handler for its new host activity.
     */
    class PushMessageDialogFragment(
        private var pushMessageHandler: PushMessageHandler = PushMessageHandler(null, null),
        private var payloadData: PushPayloadData = PushPayloadData(),
        private var suppressOpenButton: Boolean = false,
    ) : DialogFragment() {
        /**
         * A scope of the fragment's own, used only for the background image load.
         */
        private val scope = CoroutineScope(Dispatchers.Default)
        /**
         * Assigned in onCreateDialog before loadPushImage is launched, so the coroutine always
         * finds it set.
         */
        private lateinit var pushImageView: ImageView

        /**
         * On recreation the no-argument defaults are written here first. The fragment's saved
         * arguments are then restored over them, which is what onCreate reads back.
         */
        init {
            arguments = Bundle().apply {
                putParcelable("payloadData", payloadData)
                putBoolean("suppressOpenButton", suppressOpenButton)
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A handler with no activity marks the default-constructed case. It is rebuilt around
            // the current host activity, and the payload and flag are read back from the
            // arguments.
            if (pushMessageHandler.activity == null) {
                pushMessageHandler = PushMessageHandler(activity as RootActivityImpl?, null)
                payloadData = requireArguments().getParcelable("payloadData")!!
                suppressOpenButton = requireArguments().getBoolean("suppressOpenButton")
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Throws when the handler has no host activity, since the builder needs a context.
            val impl = pushMessageHandler.activity ?: throw IllegalStateException("Activity cannot be null")
            val builder = AlertDialog.Builder(impl)
            builder.setTitle(getString(R.string.dialog_notification_title))
            builder.setIcon(2131230978)

            setOpenButton(builder)

            // Close only clears the pending flag. With isCancelable false below, back presses and
            // outside taps do not dismiss the dialog, so its buttons are the way out.
            builder.setNegativeButton(R.string.dialog_button_close) { _, _ ->
                AppSettings.getInstance(impl).setPushPending(false)
            }

            val dialogView = layoutInflater.inflate(R.layout.dialog_push_message, null)
            val messageTextView = dialogView.findViewById<TextView>(R.id.message_textView)
            // For example, appName "Shop" and message "Hello" display as "[Shop]  Hello".
            messageTextView.text = "[" + payloadData.appName + "]" + "  " + payloadData.message
            pushImageView = dialogView.findViewById(R.id.push_imageView)
            val url = payloadData.imageUrl
            // With an empty or null URL no load starts and the image view keeps the layout's own
            // visibility.
            if (!url.isNullOrEmpty()) {
                scope.launch {
                    loadPushImage(impl, url)
                }
            }

            builder.setView(dialogView)

            isCancelable = false
            return builder.create()
        }

        /**
         * When suppressed, no positive button is added, so the dialog shown for a received push
         * offers only Close.
         */
        private fun setOpenButton(builder: AlertDialog.Builder) {
            val rootActivity = pushMessageHandler.activity ?: return
            if (suppressOpenButton) return
            // Pressing Open on a payload with neither action nor destination just closes the
            // dialog and leaves the pending flag set.
            builder.setPositiveButton(R.string.dialog_button_open) { _, _ ->
                if (payloadData.action != null) {
                    pushMessageHandler.handleAction(payloadData)
                    AppSettings.getInstance(rootActivity).setPushPending(false)
                } else if (payloadData.destination != null) {
                    pushMessageHandler.handleDestination(payloadData)
                    AppSettings.getInstance(rootActivity).setPushPending(false)
                }
            }
        }

        private suspend fun loadPushImage(impl: RootActivityImpl, imageUrl: String) {
            try {
                // Only the part before the first "/" is used as the resource key. For example,
                // "12/banner.png" gives "12", which must pass NumberUtils.isNumber, or else the
                // image view is hidden.
                val pushImage = imageUrl.split("/").first()
                if (NumberUtils.isNumber(pushImage)) {
                    // A bitmap is written to the memory cache only when it was freshly loaded,
                    // never when it came from the cache.
                    val cached = BitmapMemoryCache.contains(pushImage)
                    val image = if (cached) {
                        BitmapMemoryCache.get(pushImage)
                    } else {
                        BitmapResourceLoader.loadBitmap(impl, pushImage)
                    }
                    if (image != null && !cached) {
                        BitmapMemoryCache.put(pushImage, image)
                    }
                    withContext(Dispatchers.Main) {
                        // The bitmap is scaled by the activity's zoom factor; for example, 200x100
                        // at 1.5 becomes 300x150. A null image leaves the view unchanged.
                        val zoomScale = pushMessageHandler.activity!!.zoomScale
                        var bitmap = image
                        if (bitmap != null) {
                            // Scale the image to the activity's zoom factor
                            if (zoomScale != 1.0f) {
                                bitmap = CommonMethod.scaleBitmap(
                                    bitmap,
                                    (bitmap.width * zoomScale).toDouble(),
                                    (bitmap.height * zoomScale).toDouble()
                                )
                            }
                            pushImageView.visibility = View.VISIBLE
                            pushImageView.setImageBitmap(bitmap)
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        pushImageView.visibility = View.GONE
                    }
                }
            } catch (ex: Exception) {
                // A failed load is logged and the view keeps whatever visibility it already had.
                SentryLogcatAdapter.e(TAG, "Exception occurred:", ex)
            }
        }

        companion object {
            /**
             * Only forwards to the constructor, whose init block also copies the payload and flag
             * into the arguments.
             */
            fun create(
                pushMessageHandler: PushMessageHandler,
                payloadData: PushPayloadData,
                suppressOpenButton: Boolean,
            ): PushMessageDialogFragment =
                PushMessageDialogFragment(pushMessageHandler, payloadData, suppressOpenButton)
        }
    }
}
