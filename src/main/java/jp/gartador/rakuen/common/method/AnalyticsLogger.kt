/*
 * Sends Firebase Analytics events through FirebaseAnalytics.logEvent; each method does nothing
 * when the analytics instance is null.
 */
package jp.gartador.rakuen.common.method

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import jp.gartador.rakuen.RootActivityImpl

/**
 * Firebase Analytics へのイベント送信ロジック。
 */
object AnalyticsLogger {

    /**
     * 画面表示イベント送信。
     *
     * @param page イベント名
     */
    @JvmStatic
    fun logPageView(analytics: FirebaseAnalytics?, page: String) {
        // Item id and name carry the build id and device name only when they are set; the content
        // type is always "AndroidApps".
        val params = Bundle().apply {
            if (!Build.ID.isNullOrEmpty()) putString(FirebaseAnalytics.Param.ITEM_ID, Build.ID)
            if (!Build.DEVICE.isNullOrEmpty()) putString(FirebaseAnalytics.Param.ITEM_NAME, Build.DEVICE)

            // param 指定
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AndroidApps")
        }
        logEvent(analytics, page, params)
    }

    /**
     * イベント送信
     *
     * @param page イベント名
     * @param bundle Bundle
     */
    @JvmStatic
    fun logEvent(analytics: FirebaseAnalytics?, page: String, bundle: Bundle) {
        analytics?.logEvent(page, bundle)
    }

    /**
     * スクリーンごとの閲覧イベント送信
     */
    @JvmStatic
    fun logScreenView(
        analytics: FirebaseAnalytics?,
        screenName: String?,
        screenClass: String?
    ) {
        // screen_name and screen_class are put even when null, because Bundle accepts null
        // strings.
        analytics?.let {
            val bundle = Bundle().apply {
                putString("screen_name", screenName)
                putString("screen_class", screenClass)
            }

            it.logEvent("screen_view", bundle)
        }
    }

    fun logItemView(
        rootActivity: RootActivityImpl,
        page: String,
        itemId: String
    ) {
        // The page name becomes the event name, with only the item id attached, sent through the
        // activity's analytics instance.
        logEvent(rootActivity.analytics, page, Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        })
    }
}
