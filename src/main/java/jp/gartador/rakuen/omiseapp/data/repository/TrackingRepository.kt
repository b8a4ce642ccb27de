/*
 * Sends usage events to the tracking server: app updates, news and web view visits, coupon use,
 * and push notification retention, access and open. Each public method builds an authenticated
 * HttpRequest with the same base URL, a fixed API path and a small parameter map that always
 * carries user_id. It sends the request as a GET on the calling thread and discards the response.
 * The only shared state is the base URL, and the methods can be called in any order.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import android.os.Build
import app.settings.AppCommonData
import app.network.HttpRequest
import jp.gartador.rakuen.common.method.CommonMethod

/**
 * 計測データ送信リポジトリ
 */
object TrackingRepository {
    private const val TAG = "TrackingRepository"
    /**
     * Fetched once when the object initialises, so every report goes to the tracking URL that was
     * set at that moment.
     */
    private val requestUrl = AppCommonData.getInstance().trackingUrl

    fun reportAppUpdate(
        context: Context,
        appId: String,
        userId: String
    ) {
        val appVersion = CommonMethod.getAppVersionName(context)
        // No separator is added, so release 14 becomes "Android14".
        val os = "Android" + Build.VERSION.RELEASE
        val requestApi = "api/activation/app_update"
        // user_id travels both in these parameters and in the userAuth credentials.
        val params = mapOf(Pair("app_version", appVersion), Pair("os", os), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    fun reportNewsRetention(
        context: Context,
        appId: String,
        userId: String,
        newsId: String
    ) {
        val requestApi = "api/retention/news"
        val params = mapOf(Pair("news_id", newsId), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    fun reportWebviewRetention(
        context: Context,
        appId: String,
        userId: String,
        url: String
    ) {
        // The whole page URL goes out as one parameter value, the same way as the ids in the other
        // reports.
        val requestApi = "api/retention/webview"
        val params = mapOf(Pair("url", url), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    fun reportCouponUsed(
        context: Context,
        appId: String,
        userId: String,
        couponId: String
    ) {
        val requestApi = "api/revenue/using_coupon"
        val params = mapOf(Pair("coupon_id", couponId), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    fun reportPushRetention(
        context: Context,
        appId: String,
        userId: String,
        pushNotificationId: String
    ) {
        val requestApi = "api/retention/push_notification"
        val params = mapOf(Pair("push_notification_id", pushNotificationId), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    /**
     * Unlike the retention reports, the push access and open calls also set a JSON content-type
     * header, though the request is still a GET with a parameter map.
     */
    fun reportPushAccess(
        context: Context,
        appId: String,
        userId: String,
        userNotificationId: String
    ) {
        val requestApi = "api/push_notification/access"
        val headers = mapOf(Pair("content-type", "application/json; charset=utf-8"))
        val params = mapOf(Pair("user_notification_id", userNotificationId), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .headers(headers)
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }

    /**
     * Apart from the API path, this builds the same request as reportPushAccess, so the two differ
     * only in which server event they record.
     */
    fun reportPushOpen(
        context: Context,
        appId: String,
        userId: String,
        userNotificationId: String
    ) {
        val requestApi = "api/push_notification/open"
        val headers = mapOf(Pair("content-type", "application/json; charset=utf-8"))
        val params = mapOf(Pair("user_notification_id", userNotificationId), Pair("user_id", userId))
        HttpRequest
            .HttpRequestBuilder()
            .headers(headers)
            .userAuth(context, appId, userId)
            .url(requestUrl)
            .params(params)
            .method("GET")
            .build()
            .execute(requestApi)
    }
}
