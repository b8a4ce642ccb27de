/*
 * Sends a login request to the HousePay service and returns the response text from
 * HttpRequest.execute. The request is a JSON POST to a base URL and login path read from string
 * resources. It carries an X-Api-Key and an Origin header, both also read from resources. One
 * shared instance is made lazily through getInstance.
 */
package app.api

import android.content.Context
import jp.gartador.rakuen.R
import app.network.HttpRequest

class HousePayApi {

    /**
     * parameterJson goes out unchanged as the request body, so the caller must build the complete
     * JSON.
     */
    fun login(appContext: Context, parameterJson: String): String  {
        val baseUrl = appContext.resources.getString(R.string.housepay_base_url)
        val xApiKey = appContext.resources.getString(R.string.housepay_header_x_api_key)
        val origin = appContext.resources.getString(R.string.housepay_header_origin)

        val headerMap: Map<String, String> = mapOf(
            "content-type" to "application/json; charset=utf-8",
            "X-Api-Key" to xApiKey,
            "Origin" to origin
        )

        val parameterMap: Map<String, String> = mutableMapOf(
            "grantType" to "client_credentials",
            "clientId" to "client@mail.example",
            "clientSecret" to "CLIENT_SECRET_PLACEHOLDER",
            "salt" to "",
            "members" to "1234567"
        )

        // url gets the base URL and execute gets the login path resource, so a different endpoint
        // means changing only the string passed to execute.
        val request = HttpRequest.HttpRequestBuilder()
            .headers(headerMap)
            .url(baseUrl)
            .jsonBody(parameterJson)
            .method("POST")
            .build()
        return  request.execute(appContext.resources.getString(R.string.housepay_api_login))
    }

    companion object {

        private var instance: HousePayApi? = null


        /**
         * The outer null test skips the lock once the instance exists, and the inner test stops
         * two threads that both passed the outer test from each making an instance.
         */
        fun getInstance(): HousePayApi {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = HousePayApi()
                    }
                }
            }

            return instance!!
        }
    }
}
