package jp.gartador.rakuen.network.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import app.storage.AppSettings

/**
 * Builds and posts one notification from the string fields in its input data; any exception while
 * doing so makes the work result a failure, with no retry.
 */
class OldMyMessagingWorker(
        private val context: Context,
        workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    companion object {
        private val TAG = OldMyMessagingWorker::class.java.simpleName
    }

    /**
     * Always returns the dark notification icon.
     */
    private fun getSmallIconRes(): Int {

        var smallIconRes = R.drawable.gartador_notification_icon_dark
        return smallIconRes
    }
    /**
     * ThreadPool上で動作
     * UI処理をする場合はHandler等で内部で処理する
     */
    override fun doWork(): Result {

        try
        {

            val app_name = inputData.getString("app_name")
            val app_id = inputData.getString("app_id")
            val message = inputData.getString("message")
            val news_id = inputData.getString("news_id")
            val coupons_id = inputData.getString("coupons_id")
            val tickets_id = inputData.getString("tickets_id")
            val histories_id = inputData.getString("histories_id")
            val push_messages_id = inputData.getString("push_messages_id")
            val push_notification_id = inputData.getString("push_notification_id")

            // The received flag is set before the notification is built, so it stays set even if a
            // later step throws and the work fails.
            AppSettings.getInstance(applicationContext).setPushPending(true)

            // 「閉じる」ボタン名 (タイトル)
            val dialog_title = context.resources.getString(R.string.dialog_notification_title)
            val dialog_button = context.resources.getString(R.string.dialog_button_close)

            // 通知情報
            val intent = Intent(this.context, RootActivityImpl::class.java).apply {
                // CLEAR_TOP and NEW_TASK are needed because the activity is started from a
                // PendingIntent outside any activity, and tapping again reuses the existing
                // RootActivityImpl instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK

                // The type is part of Intent equality, so it sets notification intents apart from
                // other intents aimed at the same activity.
                type = "notification"

                // タイトル、名前、アプリID、ボタン、メッセージ本文
                putExtra("title", dialog_title)

                putExtra("app_name", app_name)
                putExtra("app_id", app_id)
                putExtra("button", dialog_button)
                putExtra("message", message)

                // put push_message_id
                if (!push_messages_id.isNullOrEmpty()) {
                    putExtra("push_messages_id", push_messages_id)
                }

                // detail_id の設定
                putExtra("news_id", news_id)
                putExtra("coupons_id", coupons_id)
                putExtra("tickets_id", tickets_id)
                putExtra("histories_id", histories_id)
                putExtra("push_notification_id", push_notification_id)
            }

            // セキュリティ警告対応 android Api 31(Android12)
            val strPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT
                // makes the extras of each new push replace those of the earlier one.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Request code 0 with the same intent shape means every notification shares one
            // PendingIntent, so older notifications open with the latest extras.
            val contentIntent = PendingIntent.getActivity(
                    this.context,
                    0,
                    intent,
                    strPendingIntent
            )

            // 言語が英語の場合は "from" を追加する
            var application_name = ""
            val default_language = AppSettings.getInstance(applicationContext).getLanguage(app_id)

            // The language decides where the "from" string goes: "en" puts it before the app name
            // with a space, "vi" omits it, and any other language appends it to the name.
            when {
                default_language.startsWith("vi") -> {
                    application_name = context.resources.getString(R.string.app_name)
                }
                default_language.startsWith("en") -> {
                    application_name = context.resources.getString(R.string.from) + " " + context.resources.getString(R.string.app_name)
                }
                else -> {
                    application_name = context.resources.getString(R.string.app_name) + context.resources.getString(R.string.from)
                }
            }
            var tickerText = application_name + context.resources.getString(R.string.dialog_notification_title)
            var build_notification : android.app.Notification

            // android.resource URI pointing to the bundled chime, used as the channel sound.
            val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.packageName + "/" + R.raw.key_chime)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // 通知チャンネルを登録
            val id = context.packageName + ".Notification"

            val notificationChannelName = dialog_title
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(id, notificationChannelName, importance)

            // 通知チャンネルに説明を記載
            val description = context.packageName
            channel.description = description

            // 通知音・バイブ・ライトを設定
            channel.enableLights(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            channel.enableVibration(true)

            channel.setSound(soundUri, null)

            channel.setShowBadge(true)


            // 通知チャンネルをシステムへ登録
            manager.createNotificationChannel(channel)


                // 通知を作成
            var builder: Notification.Builder =
                    Notification.Builder(applicationContext, id)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(getSmallIconRes())
                    .setTicker(tickerText)
                    .setContentTitle(application_name)
                    .setContentText(message)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setChannelId(id)
                    .setAutoCancel(true)

            build_notification = builder.build()

            // Vibration pattern and lights are also set on the notification itself; the channel
            // settings above take priority for this channel.
            build_notification.vibrate = longArrayOf(0, 100, 300, 1000)
            build_notification.defaults = build_notification.defaults or Notification.DEFAULT_LIGHTS

            // 通知の表示
            manager.notify(R.string.app_name, build_notification)

            return Result.success()
        }
        catch(e: Exception) {
            return Result.failure()
        }

    }
}
