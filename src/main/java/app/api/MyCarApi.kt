/*
 * Posts car-related requests to the app's common base URL and returns the response text from
 * HttpRequest.execute. Each request carries basic auth from AppCommonData, per-user auth for the
 * app and user ids, and a language parameter for the app id. updateCarInfo also sends the chosen
 * users_car_id, while getCarInfo sends only these common fields. Both calls use read and connect
 * timeouts of 10000, and getInstance makes one shared instance lazily.
 */
package app.api

import android.content.Context
import app.settings.AppCommonData
import app.storage.AppSettings
import jp.gartador.rakuen.R
import app.network.HttpRequest

class MyCarApi {
    /**
     * This is read once, when the single instance is built, so a later change to the base URL in
     * AppCommonData does not reach requests made through this instance.
     */
    private val baseUrl: String = AppCommonData.getInstance().getBaseUrl()

    fun updateCarInfo(appContext: Context, appId: String, userId: String, userCarId: String): String  {
        // Unlike baseUrl, the credentials are read again on every call, so each request uses the
        // values AppCommonData holds at that moment.
        val id: String = AppCommonData.getInstance().getUserId()
        val pass: String = AppCommonData.getInstance().getUserPass()

        val data: Map<String, String>  = mapOf(
            "users_car_id" to userCarId
        )

        // The builder gets two params calls, language before url and users_car_id after it; the
        // path that picks the endpoint is passed later, to execute.
        val request = HttpRequest.HttpRequestBuilder()
            .basicAuth(id, pass)
            .userAuth(appContext, appId, userId)
            .params(mapOf("language" to AppSettings.getInstance(appContext).getLanguage(appId)))
            .url(baseUrl)
            .params(data)
            .readTimeOut(10000)
            .connectTimeOut(10000)
            .method("POST")
            .build()
        return  request.execute(appContext.resources.getString(R.string.mycar_update_url))
    }

    fun getCarInfo(appContext: Context, appId: String, userId: String): String  {
        val id: String = AppCommonData.getInstance().getUserId()
        val pass: String = AppCommonData.getInstance().getUserPass()

        val request = HttpRequest.HttpRequestBuilder()
            .basicAuth(id, pass)
            .userAuth(appContext, appId, userId)
            .params(mapOf("language" to AppSettings.getInstance(appContext).getLanguage(appId)))
            .url(baseUrl)
            .readTimeOut(10000)
            .connectTimeOut(10000)
            .method("POST")
            .build()
        return  request.execute(appContext.resources.getString(R.string.mycar_get_info_car_url))
    }


    companion object {

        private var instance: MyCarApi? = null


        /**
         * This uses the same double-checked creation as the other API classes: the lock is taken
         * only while no instance exists yet.
         */
        fun getInstance(): MyCarApi {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = MyCarApi()
                    }
                }
            }

            return instance!!
        }
    }
}
