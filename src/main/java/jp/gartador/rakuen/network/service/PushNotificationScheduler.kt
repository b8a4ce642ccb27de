package jp.gartador.rakuen.network.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.push.PushPayloadData

/**
 * Creates the notification channel as soon as it is built, then enqueues MyMessagingWorker with
 * the push payload.
 */
class PushNotificationScheduler(
    private val appContext: Context,
    private val remoteMessage: RemoteMessage,
    private val payloadData: PushPayloadData
) {

    init {
        createNotificationChannel3()
    }

    private fun createNotificationChannel3() {
        // The channel id must match the one used by the workers that post to it.
        val channelId = appContext.packageName + ".Notification"
        val appNameJp = appContext.getString(R.string.dialog_notification_title)
        val channel = NotificationChannel(
                channelId,
                appNameJp,
                NotificationManager.IMPORTANCE_HIGH)
        // Recreating an existing channel updates its name and description, so this empty
        // description overwrites the one set by OldMyMessagingWorker.
        channel.description = ""

        // Register the channel with the system
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun enqueueWork() {
        val inputDateBuilder = Data.Builder()
        inputDateBuilder.putString("app_name", payloadData.appName)
        inputDateBuilder.putString("app_id", payloadData.appId)
        inputDateBuilder.putString("title", payloadData.title)
        inputDateBuilder.putString("message", payloadData.message)
        inputDateBuilder.putString("image_url", payloadData.imageUrl)
        inputDateBuilder.putString("user_notification_id", payloadData.userNotificationId)
        // When there is no action, action_type and action_param are left out of the data instead
        // of being stored as null.
        payloadData.action?.let { action ->
            inputDateBuilder.putString("action_type", action.type)
            inputDateBuilder.putString("action_param", action.param)
        }

        // The notification block only exists for pushes sent with a notification payload; each of
        // its fields is copied only when present.
        remoteMessage.notification?.let { notification ->
            notification.title?.let { title ->
                inputDateBuilder.putString("notification_title", title) // 'notification_title' にnotification['title']の値をセット
            }
            notification.body?.let { body ->
                inputDateBuilder.putString("notification_body", body) // 'notification_body' にnotification['body']の値をセット
            }
            notification.imageUrl?.let { imageUrl ->
                inputDateBuilder.putString("notification_image_url", imageUrl.toString()) // 'notification_image_url' にnotification['image']の値をセット
            }
        }

        // Each call enqueues a separate one-time request with no unique name, so duplicate
        // messages give duplicate work.
        WorkManager.getInstance(this.appContext).beginWith(
            OneTimeWorkRequest.Builder(MyMessagingWorker::class.java)
                .setInputData(inputDateBuilder.build()).build()
        ).enqueue()
    }
}
