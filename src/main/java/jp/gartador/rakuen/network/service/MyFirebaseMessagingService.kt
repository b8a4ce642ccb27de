/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into something on
 * screen. onMessageReceived splits messages by whether they carry a notification part. Messages
 * with one go through handleNotificationMessage, which checks the app id against AppSettings,
 * builds a PushPayloadData and then either opens RootActivityImpl or hands the payload to
 * PushNotificationScheduler. Data-only messages go through handleDataMessage, which filters by the
 * stored favourite shops and then either shows SleepAlertDialogActivity or queues a worker.
 * AppSettings is the shared state, holding the installation id, the FCM token, the pending flag
 * and the handled flag. Exceptions during message handling are logged and swallowed.
 */
package jp.gartador.rakuen.network.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.storage.AppSettings
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.model.push.Action
import jp.gartador.rakuen.omiseapp.data.model.push.Destination
import jp.gartador.rakuen.omiseapp.data.model.push.PushPayloadData
import org.json.JSONObject

/**
 * Firebase Messaging の イベント を受け取る Service
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The listener is registered as soon as the service object is built, but the id arrives
     * asynchronously, so it is stored later.
     */
    init {
        FirebaseInstallations.getInstance().id.addOnCompleteListener { task -> onInstallationIdComplete(this, task) }
    }

    companion object {
        /**
         * A failed task writes nothing to AppSettings.
         */
        private fun onInstallationIdComplete(service: MyFirebaseMessagingService, task: Task<String>) {
            if (task.isSuccessful) {
                val iid = task.result
                AppSettings.getInstance(service.applicationContext).setInstallationId(iid)
            }
        }
    }

    /**
     * Copies the data message into WorkManager input Data for OldMyMessagingWorker. The incoming
     * keys apps_name and apps_id are renamed to app_name and app_id, and the localized dialog
     * title and close-button label are added from resources. Keys missing from the message are
     * written as null.
     */
    private fun enqueueNotificationWork(notificationData: Map<String, String?>) {
        val workerTitle = getString(R.string.dialog_notification_title)
        val workerCloseButton = getString(R.string.dialog_button_close)

        // Workerにpushのデータを渡して処理する
        val inputData = Data.Builder()
            .putString("app_name", notificationData["apps_name"])
            .putString("app_id", notificationData["apps_id"])
            .putString("title", workerTitle)
            .putString("button", workerCloseButton)
            .putString("message", notificationData["message"])
            .putString("push_messages_id", notificationData["push_messages_id"])
            .putString("news_id", notificationData["news_id"])
            .putString("coupons_id", notificationData["coupons_id"])
            .putString("tickets_id", notificationData["tickets_id"])
            .putString("histories_id", notificationData["histories_id"])
            .putString("push_notification_id", notificationData["push_notification_id"])
            .build()

        val workGetData = OneTimeWorkRequest.Builder(OldMyMessagingWorker::class.java)
            .setInputData(inputData)
            .build()
        val work = WorkManager.getInstance(this).enqueue(workGetData)
        work.result
    }

    /**
     * Handles messages without a notification part. Only a non-empty data map is processed; an
     * empty one is dropped without any effect.
     */
    private fun handleDataMessage(message: RemoteMessage) {
        if (message.data.isNotEmpty()) {
            val notificationData = message.data

            val appName = notificationData["apps_name"]
            val appId = notificationData["apps_id"]
            val pushMessage = notificationData["message"]
            val newsId = notificationData["news_id"]
            val couponsId = notificationData["coupons_id"]
            val ticketsId = notificationData["tickets_id"]
            val historiesId = notificationData["histories_id"]
            val notificationId = notificationData["push_notification_id"]

            // The pending flag is set before the app-id filter below, so it is raised even for
            // messages that are then dropped.
            AppSettings.getInstance(applicationContext).setPushPending(true)

            // そのapp_idがこのAPPのapp_idと同じもの以外は通知を受け付けない
            val shopJson = AppSettings.getInstance(this).favoriteShopsJson
            // Accepts the message when no favourite shops are stored. Otherwise the raw JSON text
            // must contain the id right after the APP_ID key; for apps_id 12 it searches for
            // "APP_ID":12.
            val receiverAppId = shopJson.isEmpty() or shopJson.contains("\"APP_ID\":" + appId)
            if (!receiverAppId) {
                return
            }

            // A logged-in RootActivityImpl counts as foreground here. When logged in, the dialog
            // is shown immediately; otherwise the message goes to WorkManager.
            val onBackground = ! RootActivityImpl.isLoggedIn
            if (!onBackground) {

                // バイブレーションを開始
                val vibrationPattern = longArrayOf(0, 100, 300, 1000)
                val vibratorService = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // The waveform alternates off and on timings, starting with off: no delay, 100 ms
                // vibration, 300 ms pause, 1000 ms vibration. Repeat index -1 plays it once.
                vibratorService.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1))

                val intent = Intent(
                    applicationContext,
                    SleepAlertDialogActivity::class.java
                )
                // NEW_TASK is required because the activity is started from the application
                // context rather than an activity. CLEAR_TOP removes activities above an existing
                // instance of the dialog in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.type = "notification"
                intent.putExtra("message", pushMessage)
                intent.putExtra("app_name", appName)
                intent.putExtra("app_id", appId)
                intent.putExtra("news_id", newsId)
                intent.putExtra("coupons_id", couponsId)
                intent.putExtra("tickets_id", ticketsId)
                intent.putExtra("histories_id", historiesId)
                intent.putExtra("push_notification_id", notificationId)
                applicationContext.startActivity(intent)
            } else {
                enqueueNotificationWork(notificationData)
            }
        }
    }

    /**
     * Handles messages that carry a notification part, reading every field from the data map. The
     * message is accepted only when AppSettings.getStoredAppId returns a value equal to app_id,
     * which is an empty string when the key is absent. Any other result ends handling without
     * output.
     */
    private fun handleNotificationMessage(message: RemoteMessage) {
        try {
            if (message.data.isNotEmpty()) {
                val notificationData = message.data
                val appId = notificationData.getOrDefault("app_id", "")
                val checkedAppId = AppSettings.getInstance(applicationContext).getStoredAppId(appId)
                if (appId == null || checkedAppId == null) {
                    return
                }

                if(appId != checkedAppId){
                    return
                }

                // Absent keys become empty strings rather than null.
                val payloadData = PushPayloadData().apply {
                    this.appName = notificationData.getOrDefault("app_name", "")
                    this.appId = notificationData.getOrDefault("app_id", "")
                    this.message = notificationData.getOrDefault("message", "")
                    this.title = notificationData.getOrDefault("title", "")
                    this.imageUrl = notificationData.getOrDefault("image_url", "")
                    this.userNotificationId = notificationData.getOrDefault("user_notification_id", "")
                    this.notificationId = notificationData.getOrDefault("notification_id", "")
                }

                // The "{}" default passes the check below and parses to an object without a type,
                // so a missing action key leaves payloadData.action unset. Text that is not a JSON
                // object makes the JSONObject constructor throw. The catch below then ends
                // handling, so neither the activity nor the scheduler is reached.
                val payloadAction = notificationData.getOrDefault("action", "{}")
                if (payloadAction != null && payloadAction.isNotEmpty() && payloadAction != "[]") {
                    val jsonObject = JSONObject(payloadAction)
                    if (!jsonObject.isNull("type")) {
                        val action = Action().apply {
                            this.type = jsonObject.getString("type")
                            // A missing "param" leaves the default param.
                            if (!jsonObject.isNull("param")) {
                                this.param = jsonObject.getString("param")
                            }
                        }
                        payloadData.action = action
                    }
                }

                val payloadDestination = notificationData.getOrDefault("destination", "{}")
                // Here "{}" and "[]" are skipped as well, so a Destination is only attached when
                // there is a non-empty object.
                if (payloadDestination != null && payloadDestination.isNotEmpty() && payloadDestination != "{}" && payloadDestination != "[]") {

                    val jsonObject = JSONObject(payloadDestination)
                    val destination = Destination()

                    // getBoolean accepts a boolean or the text true or false. Any other value
                    // throws and aborts handling, just as malformed JSON does.
                    if (!jsonObject.isNull("is_message")) {
                        destination.isMessage = jsonObject.getBoolean("is_message")
                    }

                    if (!jsonObject.isNull("user_coupon_id")) {
                        destination.userCouponId = jsonObject.getString("user_coupon_id")
                    }
                    if (!jsonObject.isNull("user_news_id")) {
                        destination.userNewsId = jsonObject.getString("user_news_id")
                    }
                    payloadData.destination = destination
                }


                // The isPushHandled flag decides the route. While it is false, this push opens
                // RootActivityImpl directly and sets the flag first. While it stays true, pushes
                // go to PushNotificationScheduler instead.
                if (!AppSettings.getInstance(applicationContext).isPushHandled) {
                    AppSettings.getInstance(applicationContext).isPushHandled = true
                    val activityIntent = Intent(applicationContext, RootActivityImpl::class.java)
                    // Intent経由でPushのデータをParcelableとして渡す
                    val bundle = Bundle()
                    bundle.putParcelable("PUSH_PAYLOAD_DATA", payloadData)
                    activityIntent.putExtras(bundle)
                    activityIntent.type = "push_notification_received"
                    // NEW_TASK is needed to start an activity from a service. CLEAR_TOP clears
                    // activities above an existing RootActivityImpl in its task.
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(activityIntent)
                } else {
                    scheduleNotification(message, payloadData)
                }
            }
        } catch (ex: Exception) {
            // Exceptions are only logged at debug level, and the message is then not shown at all.
            SentryLogcatAdapter.d("MyFirebaseMessagingService", ex.toString())
        }
    }

    private fun scheduleNotification(message: RemoteMessage, payloadData: PushPayloadData) {
        val scheduler = PushNotificationScheduler(applicationContext, message, payloadData)
        scheduler.enqueueWork()
    }

    /**
     * プッシュ通知の受信
     *
     * プッシュ通知メッセージを受け取り、メッセージがある場合の処理をここで定義
     *
     * @param  remoteMessage プッシュ通知受信データ
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // The presence of a notification part chooses the handler, but both handlers read
            // their fields from the data map.
            when {
                remoteMessage.notification != null -> {
                    handleNotificationMessage(remoteMessage)
                }
                else -> {
                    handleDataMessage(remoteMessage)
                }
            }
        } catch (ex: Exception) {
            // This catch matters for handleDataMessage, which has no catch of its own.
            SentryLogcatAdapter.d("MyFirebaseMessagingService", ex.toString())
        }
    }


    /**
     * The token is stored before the broadcast, so a receiver that reads AppSettings when the
     * broadcast arrives sees the new value.
     */
    override fun onNewToken(refreshedToken: String) {
        AppSettings.getInstance(applicationContext).setDeviceTokenFCM(refreshedToken)
        broadcastTokenRefresh(refreshedToken)
    }

    /**
     * ブロードキャストを展開
     *
     * @param refreshedToken FCMトークン
     */
    private fun broadcastTokenRefresh(refreshedToken: String) {
        // The broadcast intent holds only the action RootActivityImpl.broadcastAction and no
        // extras.
        val intent = Intent().apply {
            action = RootActivityImpl.broadcastAction
        }
        sendBroadcast(intent)
    }
}
