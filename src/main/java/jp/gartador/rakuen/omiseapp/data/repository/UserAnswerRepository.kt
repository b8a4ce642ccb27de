/*
 * Saves user answers through a DAO and calls a server for config and for free-text answers. Each
 * call builds an HttpRequest against the base URL from AppCommonData and returns its String
 * result. A single shared instance is built lazily from the application's container.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.data.dao.UserAnswerDao
import app.data.entity.AnswerEntity
import app.network.HttpRequest
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import app.settings.AppCommonData

class UserAnswerRepository(private val userAnswerDao: UserAnswerDao)  {

    fun insertAnswer(userAnswerEntity: AnswerEntity) {
        userAnswerDao.insert(userAnswerEntity)
    }

    companion object {
        private var instance : UserAnswerRepository? = null

        /**
         * Checks instance again inside the lock so that two racing threads build only one
         * repository.
         */
        fun getInstance() = instance ?: synchronized(this) {
            instance ?: UserAnswerRepository(OmiseAppApplication.appContainer.userAnswerDao)
            .also {
                    instance = it
                }
        }
    }

    fun fetchConfig(appContext: Context, appId: String): String {
        val url = AppCommonData.getInstance().getNewDbUrl()
        val jsonString = HttpRequest.HttpRequestBuilder()
            .url(url).params(
                mapOf(
                    "app_id" to appId
                )
            ).method("GET")
            .build()
            .execute("api/config")

        return jsonString;
    }

    /**
     * Sends the caller's JSON unchanged as a PUT body, with user auth for appId and userId.
     * appContext is used only for that auth.
     */
    fun submitFreeAnswer(appContext: Context,appId: String, userId: String, json: String): String {
        val url = AppCommonData.getInstance().getNewDbUrl()
        val jsonString = HttpRequest.HttpRequestBuilder()
            .headers(mapOf("content-type" to "application/json; charset=utf-8")).userAuth(appContext, appId ,userId)
            .url(url).jsonBody(json).method("PUT")
            .build()
            .execute("api/user/free_question")
        return jsonString
    }
}
