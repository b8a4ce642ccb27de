/*
 * Runs as a WorkManager job that posts one system notification built from the string values in its
 * input Data. doWork decides whether an image is needed. With a notification_image_url it
 * downloads and decodes the image first; without one it goes straight to showNotification.
 * showNotification rebuilds a PushPayloadData through buildPayload and attaches it to an intent
 * for RootActivityImpl. That intent uses the same extra key and intent type as the messaging
 * service's direct launch. All state comes from inputData.
 */
package jp.gartador.rakuen.network.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.model.push.Action
import jp.gartador.rakuen.omiseapp.data.model.push.PushPayloadData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * プッシュ通知を表示する CoroutineWorker
 */
class MyMessagingWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Posts the notification. A non-null bitmap is used as both the large icon and the expanded
     * picture.
     */
    private fun showNotification(bitmap: Bitmap?) {

        val payloadData = buildPayload()
        val activityIntent = Intent(context, RootActivityImpl::class.java).apply {
            // Intent経由でPushのデータをParcelableとして渡す
            val b = Bundle()
            b.putParcelable("PUSH_PAYLOAD_DATA", payloadData)
            this.putExtras(b)

            this.type = "push_notification_received"
            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The request code follows the notification ID, so each notification keeps its own
        // PendingIntent and extras when tapped.
        val activityPendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            payloadData.userNotificationId?.toIntOrNull() ?: 0,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel is not created here. On Android 8 and later, the notification appears only
        // if a channel with this id already exists, for example "a.b.Notification" for package
        // a.b.
        val channelId = "${context.packageName}.Notification"

        val builder = NotificationCompat.Builder(context, channelId).apply {
            this.setSmallIcon(getNotificationIconResId())
            this.setContentText(payloadData.message)
            // This priority applies only before notification channels existed; later versions use
            // the channel's importance.
            this.priority = NotificationCompat.PRIORITY_HIGH
            this.setContentIntent(activityPendingIntent)

            bitmap?.also { bitmap ->
                setLargeIcon(bitmap)
                // bigLargeIcon(null) hides the large icon while the notification is expanded, so
                // the picture is not shown twice.
                setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null)
                )
            }

            this.setAutoCancel(true)
        }

        // The same id is used as the notification id. Null means nothing is posted, an empty
        // string becomes 0, and a repeated id replaces the earlier notification.
        val userNotificationId = payloadData.userNotificationId?.let {
            return@let if (it.isEmpty()) {
                "0"
            } else {
                return@let it
            }
        }
        val notificationManager = NotificationManagerCompat.from(context)
        userNotificationId?.let {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // This is a non-local return from the inline let, so showNotification ends and
                // nothing is posted without the POST_NOTIFICATIONS grant.
                return
            }
            notificationManager.notify(it.toInt(), builder.build())
        }
    }

    /**
     * Every field comes straight from input Data, where a missing key yields null.
     */
    private fun buildPayload(): PushPayloadData {
        return PushPayloadData().apply {
            this.appName = inputData.getString("app_name")
            this.appId = inputData.getString("app_id")
            this.message = inputData.getString("message")
            this.title = inputData.getString("title")
            this.imageUrl = inputData.getString("image_url")
            this.userNotificationId = inputData.getString("user_notification_id")

            val actionType = inputData.getString("action_type")
            val actionParam = inputData.getString("action_param")
            // An action needs a non-empty type and a param other than null or "[]". Type a with
            // param "[]" attaches nothing, while an empty param still counts.
            val isAction = actionType != null && actionType.isNotEmpty() &&
                    actionParam != null && actionParam != "[]"

            if (isAction) {
                val action = Action().apply {
                    this.type = actionType
                    this.param = actionParam
                }
                this.action = action
            }
        }
    }

    /**
     * Only opening and connecting run on Dispatchers.IO. Reading and decoding the stream run on
     * the caller's dispatcher.
     */
    private suspend fun downloadImage(imageUrl: String) {
        try {
            val masterUrl = URL(imageUrl)
            val url = withContext(Dispatchers.IO) {
                masterUrl.openConnection()
            } as HttpsURLConnection
            url.doInput = true
            withContext(Dispatchers.IO) { url.connect() }
            val stream: InputStream = url.inputStream
            // decodeStream returns null for undecodable data, and the notification is then shown
            // without an image. On an IOException it is likewise shown without an image.
            val bitmap = BitmapFactory.decodeStream(stream)
            showNotification(bitmap)
        } catch (e: MalformedURLException) {
            SentryLogcatAdapter.e("MyMessagingWorker", "MalformedURLException occurred:", e)
        } catch (e: IOException) {
            SentryLogcatAdapter.e("MyMessagingWorker", "IOException occurred:", e)
            showNotification(null)
        }
    }

    private fun getNotificationIconResId(): Int {
        return R.drawable.ic_push
    }

    /**
     * A blank or missing image URL skips the download. Success is reported once either path
     * returns normally.
     */
    override suspend fun doWork(): Result {
        val imageUrl = inputData.getString("notification_image_url")
        if (imageUrl.isNullOrBlank()) {
            showNotification(null)
        } else {
            downloadImage(imageUrl)
        }
        return Result.success()
    }

    companion object {
    }
}
