/*
 * Calls a card service over HTTP. getCards, getUserInfo and getServiceDetail each send a GET with
 * a JSON content-type and a subdomain header to a base URL from resources, and return the response
 * text from HttpRequest.execute for a path resource. getCards and getUserInfo also put the token
 * in the authorization header, while getServiceDetail sends no token. downloadImage does not use
 * HttpRequest: it queues an OkHttp call and reports the success flag and decoded bitmap to the
 * caller's lambda. One shared instance comes from getInstance.
 */
package app.api

import android.content.Context
import jp.gartador.rakuen.R
import android.graphics.Bitmap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.network.HttpRequest
import java.io.IOException

/**
 * クレカAPI関連クラス
 */

class OricoApi {

    /**
     * The token goes into the authorization header exactly as given, so any scheme prefix it needs
     * must already be part of the string.
     */
    fun getCards(appContext: Context, subdomain: String, token: String): String {

        val baseUrl = appContext.resources.getString(R.string.orico_base_url)

        val headerMap: Map<String, String> = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "subdomain" to subdomain,
            "authorization" to token
        )

        val request = HttpRequest.HttpRequestBuilder()
            .headers(headerMap)
            .url(baseUrl)
            .method("GET")
            .build()
        return  request.execute(appContext.resources.getString(R.string.orico_api_list_cards))
    }

    fun getUserInfo(appContext: Context, subdomain: String, token: String): String {

        val baseUrl = appContext.resources.getString(R.string.orico_base_url)

        val headerMap: Map<String, String> = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "subdomain" to subdomain,
            "authorization" to token
        )

        val request = HttpRequest.HttpRequestBuilder()
            .headers(headerMap)
            .url(baseUrl)
            .method("GET")
            .build()
        return  request.execute(appContext.resources.getString(R.string.orico_api_user_info))
    }

    // 画像をダウンロードし、結果をコールバックへ渡す
    fun downloadImage(appContext: Context, imageUrl: String, completedCallback: (Boolean, Bitmap?) -> Unit){
        // A new client with OkHttp's default settings and timeouts is built for each download, and
        // nothing is shared between calls.
        val httpClient: OkHttpClient = OkHttpClient()
        val request: Request = Request.Builder()
            .url(imageUrl)
            .build()
        // enqueue returns at once, and the result arrives only through ImageCallback on an OkHttp
        // background thread, so UI work in the callback must be posted to the main thread.
        httpClient.newCall(request).enqueue(ImageCallback(completedCallback))
    }


    /**
     * Adapts OkHttp's Callback to the caller's lambda, so both a network failure and a received
     * response end in a call to completedCallback.
     */
    private class ImageCallback(private val completedCallback: (Boolean, Bitmap?) -> Unit):
        Callback {
        /**
         * On a network error the listener is called with false and no image.
         */
        override fun onFailure(call: Call, e: IOException) {
            completedCallback(false, null)
        }

        /**
         * The flag is response.isSuccessful, so a non-2xx reply still reaches the lambda with
         * false and whatever decodeStream makes of the error body, normally null when the bytes
         * are not an image.
         */
        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // 画像ダウンロード結果の処理はコールバックへ渡す
            completedCallback(response.isSuccessful, android.graphics.BitmapFactory.decodeStream(response.body?.byteStream()))
        }
    }



    fun getServiceDetail(appContext: Context, subdomain: String): String {

        val baseUrl = appContext.resources.getString(R.string.orico_base_url)

        val headerMap: Map<String, String> = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "subdomain" to subdomain
        )

        val request = HttpRequest.HttpRequestBuilder()
            .headers(headerMap)
            .url(baseUrl)
            .method("GET")
            .build()
        return  request.execute(appContext.resources.getString(R.string.orico_api_service_detail))
    }

    companion object {

        private var instance: OricoApi? = null


        /**
         * This uses the same double-checked creation as the other API classes: the lock is taken
         * only while no instance exists yet.
         */
        fun getInstance(): OricoApi {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = OricoApi()
                    }
                }
            }

            return instance!!
        }
    }

}
