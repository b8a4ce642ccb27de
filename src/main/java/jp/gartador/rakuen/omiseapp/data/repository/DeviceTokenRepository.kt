/*
 * Uploads the device's notification token to the server as a JSON PUT to api/device_token, using a
 * base URL read from AppCommonData once per repository instance. Callers share one instance
 * through getSharedInstance.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.settings.AppCommonData
import app.network.HttpRequest

/*
デバイストークン保持用
通知トークンをサーバーに登録する
 */
class DeviceTokenRepository {

    // サーバーの情報
    private val requestUrl = AppCommonData.getInstance().getNewDbUrl()

    // デバイストークンをサーバーに登録する
    fun uploadDeviceToken(
        appContext: Context,
        appId: String,
        userId:String,
        parameterJson: String): String {
        // リクエストヘッダーを設定
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        // リクエストハンドラー（Build実行しない）
        val handler = HttpRequest
            .HttpRequestBuilder()
            .headers(headers)
            .userAuth(appContext, appId, userId)

        // The builder already carries the user auth and JSON content-type header; parameterJson is
        // sent unchanged as the body, and the returned String is whatever execute yields.
        val request = handler
            .url(requestUrl)
            .jsonBody(parameterJson)
            .method("PUT")
            .build()
            .execute("api/device_token")

        return request
    }

    companion object {
        private var instance: DeviceTokenRepository? = null

        /*シングルトンオブジェクトの取得*/
        @JvmStatic
        fun getSharedInstance(): DeviceTokenRepository {
            var repository = instance
            if (repository == null) {
                synchronized(this) {
                    // This second read inside the lock stops two threads that both saw null from
                    // each creating an instance.
                    repository = instance
                    if (repository == null) {
                        repository = DeviceTokenRepository()
                        instance = repository
                    }
                }
            }
            return repository!!
        }
    }
}
