/*
 * Fetches the user's message list and single messages from the server, stores them in the local
 * message table, and records which messages were shown. Public calls build authenticated
 * HttpRequest calls against one base URL and parse the JSON reply. Message objects pass through
 * analyzeMessage into saveMessageList, which empties the table and then inserts the new rows. The
 * sync methods hand the network work to a CompletableFuture and block on it, while showMessage and
 * markMessageClicked send their request on the calling thread. showMessage first saves a show
 * record keyed by message id and then resyncs the whole list.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.data.dao.MessageListDao
import app.data.dao.MessageShowDao
import app.data.entity.MessageInfo
import app.data.entity.MessageShow
import app.settings.AppCommonData
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import org.json.JSONArray
import org.json.JSONObject
import app.network.HttpRequest
import java.util.concurrent.CompletableFuture

/**
 * メッセージ取得・表示記録リポジトリ
 */
object MessageRepository {
    /**
     * Read once when the object is first used, so a later change to newDbUrl in AppCommonData is
     * not seen by these requests.
     */
    private val requestUrl = AppCommonData.getInstance().newDbUrl

    /**
     * Blocks the caller until the list is fetched and saved. Returns true
     * only when the response carried data.messages. Failures come out of get() wrapped in
     * ExecutionException.
     */
    fun syncMessages(
        context: Context,
        appId: String,
        userId: String
    ): Boolean =
        CompletableFuture.supplyAsync {
            sendMessage(context, appId, userId)
        }.get()

    /**
     * Asks the server for one message. Only when the reply has data with user_message_id does it
     * record the show locally and then reload the full list through syncMessages. A null or absent
     * data, or a missing user_message_id, ends the call with nothing saved.
     */
    fun showMessage(
        context: Context,
        appId: String,
        userId: String,
        messageId: String
    ) {
        val requestApi = "api/message/show/v2"
        val params = mapOf(Pair("message_id", messageId))
        val response =
            HttpRequest
                .HttpRequestBuilder()
                .userAuth(context, appId, userId)
                .url(requestUrl)
                .params(params)
                .method("GET")
                .build()
                .execute(requestApi)

        val responseJsonObject = JSONObject(response)
        // isNull is true both for a JSON null and for a missing key, so one check covers both.
        if (responseJsonObject.isNull("data")) {
            return
        }
        val dataJsonObject = responseJsonObject.getJSONObject("data")
        if (!dataJsonObject.has("user_message_id")) {
            return
        }
        val userMessageId = dataJsonObject.getInt("user_message_id")
        // messageId must be a decimal integer string such as "15", or parseInt throws
        // NumberFormatException before anything is saved. The show record is written
        // asynchronously, so the list sync below may start before it lands.
        saveShowInfo(context, Integer.parseInt(messageId), userMessageId)
        syncMessages(context, appId, userId)
    }

    /**
     * Blocks like syncMessages, but the stored list ends up holding only the message tied to the
     * notification, because saveMessageList clears the table first. Returns false only when data
     * is null or absent.
     */
    fun syncNotificationMessage(
        context: Context,
        appId: String,
        userId: String,
        notificationId: String
    ): Boolean =
        CompletableFuture.supplyAsync {
            sendNotificationMessage(notificationId, context, appId, userId)
        }.get()

    /**
     * Sends a PUT for the given user message id and ignores the response; no local data changes.
     */
    fun markMessageClicked(
        context: Context,
        appId: String,
        userId: String,
        userMessageId: String
    ) {
        val requestApi = "api/message/click"
        val params = mapOf(Pair("user_message_id", userMessageId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("PUT")
            .build()
            .execute(requestApi)
    }

    private fun sendMessage(
        context: Context,
        appId: String,
        userId: String
    ): Boolean {
        val messageListApi = "api/message/list/v2"
        val response =
            HttpRequest
                .HttpRequestBuilder()
                .userAuth(context, appId, userId)
                .url(requestUrl)
                .method("GET")
                .build()
                .execute(messageListApi)

        // A body that is not a JSON object makes this constructor throw JSONException.
        val responseJsonObject = JSONObject(response)
        if (!responseJsonObject.has("data")) {
            return false
        }
        if (responseJsonObject.isNull("data")) {
            return false
        }
        val dataJsonObject = responseJsonObject.getJSONObject("data")
        if (!dataJsonObject.has("messages")) {
            return false
        }
        // An empty messages array still clears the table, since saveMessageList deletes before
        // inserting.
        val messageArrays = dataJsonObject.getJSONArray("messages")
        saveMessageList(context, messageArrays)
        return true
    }

    private fun sendNotificationMessage(
        notificationId: String,
        context: Context,
        appId: String,
        userId: String
    ): Boolean {
        val notificationMessageApi = "api/message/with_notification/v2"
        val headers = mapOf(Pair("content-type", "application/json; charset=utf-8"))
        val params = mapOf(Pair("notification_id", notificationId))
        val response =
            HttpRequest
                .HttpRequestBuilder()
                .headers(headers)
                .userAuth(context, appId, userId)
                .url(requestUrl)
                .params(params)
                .method("GET")
                .build()
                .execute(notificationMessageApi)

        val responseJsonObject = JSONObject(response)
        if (responseJsonObject.isNull("data")) {
            return false
        }
        val dataJsonObject = responseJsonObject.getJSONObject("data")
        // The payload lacks the list fields id, app_id and title, so they are filled in. With
        // notificationId "42" and appId "7", the object gets id 42, app_id 7 and a title copied
        // from message_title, which must be present or getString throws.
        dataJsonObject.put("id", Integer.parseInt(notificationId))
        dataJsonObject.put("app_id", Integer.parseInt(appId))
        dataJsonObject.put("title", dataJsonObject.getString("message_title"))
        val messageArrays = JSONArray()
        messageArrays.put(dataJsonObject)
        saveMessageList(context, messageArrays)
        return true
    }

    // 既存メッセージを全削除した後、各メッセージを非同期で登録する
    private fun saveMessageList(
        context: Context,
        messageArray: JSONArray
    ) {
        val messageListDao = OmiseAppApplication.appContainer.messageListDao
        // Every element must be a JSONObject, or the cast throws before anything is deleted.
        val entities = (0 until messageArray.length()).map { i -> analyzeMessage(messageArray.get(i) as JSONObject) }
        // Inserts start only after the delete step succeeds, and any error reaches the caller.
        // Each insert runs as its own future, so the order of insertion across items is not fixed.
        CompletableFuture.supplyAsync { deleteMessages(messageListDao) }.thenRun {
            val inserts = entities.map { entity ->
                CompletableFuture.supplyAsync {
                    insertMessage(messageListDao, entity)
                }
            }
            // Joining here keeps the thenRun stage open until every insert completes. The outer
            // join therefore returns only after all rows are written, and a failed insert fails
            // the whole save.
            CompletableFuture.allOf(*inserts.toTypedArray()).join()
        }.join()
    }

    /**
     * Maps one message JSON object to a MessageInfo. get throws JSONException for an absent key,
     * so every key read with get must be present, even if null. id and app_id must be Ints. The
     * others use as?, so a JSON null or a value of another type, such as "5" sent as a string,
     * becomes null.
     */
    private fun analyzeMessage(item: JSONObject): MessageInfo =
        MessageInfo(
            id = item.get("id") as Int,
            appId = item.get("app_id") as Int,
            pattern = item.get("pattern") as? Int,
            imageId = item.get("image_id") as? Int,
            title = item.get("title") as? String,
            body = item.get("body") as? String,
            button1Text = item.get("button1_text") as? String,
            button1BackgroundColor = item.get("button1_background_color") as? String,
            button1TextColor = item.get("button1_text_color") as? String,
            button1DestinationType = item.get("button1_destination_type") as? String,
            button1DestinationContentType = item.get("button1_destination_content_type") as? Int,
            button1DestinationCouponId = item.get("button1_destination_coupon_id") as? Int,
            button1DestinationV2CouponId = item.get("button1_destination_v2coupon_id") as? Int,
            button1DestinationNewsId = item.get("button1_destination_news_id") as? Int,
            button1DestinationUrl = item.get("button1_destination_url") as? String,
            button2Text = item.get("button2_text") as? String,
            button2BackgroundColor = item.get("button2_background_color") as? String,
            button2TextColor = item.get("button2_text_color") as? String,
            button2DestinationType = item.get("button2_destination_type") as? String,
            button2DestinationContentType = item.get("button2_destination_content_type") as? Int,
            button2DestinationCouponId = item.get("button2_destination_coupon_id") as? Int,
            button2DestinationV2CouponId = item.get("button2_destination_v2coupon_id") as? Int,
            button2DestinationNewsId = item.get("button2_destination_news_id") as? Int,
            button2DestinationUrl = item.get("button2_destination_url") as? String,
            eventTrigger =
                if (!item.isNull("event_trigger")) {
                    (item.getString("event_trigger")).toInt()
                } else {
                    // event_trigger is read through getString, so both 3 and "3" give 3, while
                    // non-numeric text throws NumberFormatException. A null or absent value gives
                    // 0.
                    0
                },
            updatedAt =
                if (!item.isNull("updated_at")) {
                    item.get("updated_at") as String
                } else {
                    ""
                },
            isOneTimeDisplay =
                if (!item.isNull("is_one_time_display")) {
                    // This is a hard cast: a value parsed as a decimal such as 1.0, or sent as a
                    // string, throws ClassCastException instead of falling back to 0.
                    item.get("is_one_time_display") as Int
                } else {
                    0
                },
            displayTotalTime =
                if (!item.isNull("display_total_time")) {
                    item.get("display_total_time") as Int
                } else {
                    0
                },
            displayDailyTime =
                if (!item.isNull("display_daily_time")) {
                    item.get("display_daily_time") as Int
                } else {
                    0
                }
        )

    /**
     * Loads every stored row and deletes them one by one, so the table is empty afterwards unless
     * a delete throws.
     */
    private fun deleteMessages(messageListDao: MessageListDao) {
        val messages = messageListDao.getAll()
        for (message in messages) {
            messageListDao.delete(message)
        }
    }

    private fun insertMessage(
        messageListDao: MessageListDao,
        entity: MessageInfo
    ) {
        messageListDao.insert(entity)
    }

    private fun saveShowInfo(
        context: Context,
        messageId: Int,
        userMessageId: Int
    ) {
        val messageShowDao = OmiseAppApplication.appContainer.messageShowDao
        // The lookup runs on the calling thread; only the replace step goes to another thread.
        val showInfo = messageShowDao.findByMessageId(messageId)
        val newShowInfo =
            MessageShow(
                messageId = messageId,
                userMessageId = userMessageId
            )
        // The future is neither kept nor joined, so the caller returns at once and any exception
        // from the replace stays inside that future.
        CompletableFuture.supplyAsync { replaceShowInfo(showInfo, messageShowDao, newShowInfo) }
    }

    private fun replaceShowInfo(
        showInfo: MessageShow?,
        messageShowDao: MessageShowDao,
        newShowInfo: MessageShow
    ) {
        // Removing the earlier record found for this message id before inserting means a repeated
        // show of one message replaces that record instead of adding another.
        if (showInfo != null) {
            messageShowDao.delete(showInfo)
        }
        messageShowDao.insertAll(newShowInfo)
    }
}
