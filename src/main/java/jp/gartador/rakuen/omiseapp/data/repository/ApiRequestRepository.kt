/*
 * Keeps locally stored user answers through UserAnswerDao and sends user-account requests to the
 * web API through HttpRequest.HttpRequestBuilder. Each request method builds a header map and then
 * either form parameters or a JSON body. It applies one authentication step (user, token or basic)
 * or none, points the builder at a base URL and passes the endpoint path to execute, returning
 * whatever string or null that call yields. Only createApp uses requestBaseUrl, and all other
 * requests use requestNewDBUrl. One shared instance is created lazily through the companion's
 * getInstance, which pulls the dao from the application's appContainer.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.data.dao.UserAnswerDao
import app.data.entity.AnswerEntity
import app.network.HttpRequest
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import kotlinx.coroutines.flow.Flow
import app.settings.AppCommonData

/**
 * WebAPIリクエストに関する情報を取得するリポジトリ
 * シングルトンで実装
 *
 */
class ApiRequestRepository(private val userAnswerDao: UserAnswerDao) {
    /**
     * Both URLs are read from AppCommonData once, when the instance is built; because they are
     * vals, later changes in AppCommonData do not reach an instance that already exists.
     */
    private val requestNewDBUrl = AppCommonData.getInstance().getNewDbUrl()
    private val requestBaseUrl = AppCommonData.getInstance().getBaseUrl()

    /**
     * Removes every stored answer row through the dao, independent of any user id.
     */
    fun clear() {
        userAnswerDao.deleteAll()
    }

    /**
     * The id is converted with toInt before the dao is reached, so "42" queries row 42, while
     * "abc" or a value past Int range throws NumberFormatException instead of returning an empty
     * flow.
     */
    fun observeUserAnswer(userId: String): Flow<AnswerEntity?> {
        return userAnswerDao.get(userId.toInt())
    }

    /**
     * Persists the given entity as is; what happens when an entity with the same key already
     * exists is decided by the dao's insert.
     */
    fun saveUserAnswer(userAnswerEntity: AnswerEntity) {
        userAnswerDao.insert(userAnswerEntity)
    }

    /**
     * メルリアドレスのアクティベーション
     */
    fun activateEmail(
            appContext: Context,
            appId: String,
            userId: String,
            verificationCode: String): String? {
        // The form-encoded content type matches the params() call below; methods that send a JSON
        // body use the JSON content type instead.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/x-www-form-urlencoded"
        )
        val parameterP: Map<String, String> = mapOf(
                "verification_code" to verificationCode
        )
        // Builder calls chain setup steps, and nothing is sent until build() and then execute(),
        // which receives only the endpoint path while url() supplies the base.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .params(parameterP)
                .method("POST")
                .build()
                .execute("api/user/email/activate")
        return result
    }

    /**
     * ユーザーのキャンセル申請登録
     */
    fun cancelUser(
            appContext: Context,
            appId: String,
            userId: String,
            note: String): String? {
        // The note travels as a single form field.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/x-www-form-urlencoded"
        )
        val parameterP: Map<String, String> = mapOf(
                "note" to note
        )
        // Uses PUT on the cancel endpoint, with the same form-encoded shape as activateEmail.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .params(parameterP)
                .method("PUT")
                .build()
                .execute("api/user/cancel")
        return result
    }

    /**
     * 新規ユーザーのアクティベーション
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param verificationCode String
     * @return String?
     */
    fun activateSignup(
            appContext: Context,
            appId: String,
            userId: String,
            verificationCode: String): String? {
        // Unlike activateEmail, no header map is passed here, so the content type is whatever
        // HttpRequest applies for params() by default.
        val parameterP: Map<String, String> = mapOf(
                "verification_code" to verificationCode
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .params(parameterP)
                .method("POST")
                .build()
                .execute("api/signup/activate")
        return result
    }

    /**
     * 会員プロフィール情報の取得リクエスト
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun getProfile(
            appContext: Context,
            appId: String,
            userId: String): String? {
        // A plain GET with no parameters or body; only the user authentication step identifies
        // whose profile is returned.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .method("GET")
                .build()
                .execute("api/user/profile")
        return result
    }

    /**
     * フリー質問回答情報の取得リクエスト
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun getFreeQuestion(
        appContext: Context,
        appId: String,
        userId: String): String? {
        // Shares the path "api/user/free_question" with updateFreeQuestion; the two differ only by
        // GET versus PUT and by the JSON body the update sends.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .method("GET")
                .build()
                .execute("api/user/free_question")
        return result
    }

    /**
     * ログインリクエスト。
     * x-omise-app-app-id ヘッダーを指定してリクエストする。
     * @param appContext Context
     * @param appId String
     * @param parameterJson String
     * @return String?
     */
    fun login(
            appContext: Context,
            appId: String,
            parameterJson: String): String? {
        // Login has no userAuth step; the app is identified by the x-omise-app-app-id header and
        // the credentials ride inside parameterJson.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8",
                "x-omise-app-app-id" to appId
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .url(requestNewDBUrl)
                .jsonBody(parameterJson)
                .method("POST")
                .build()
                .execute("api/auth/login")
        return result
    }

    /**
     * ログアウトリクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun logout(
            appContext: Context,
            appId: String,
            userId: String): String? {
        // A JSON content type is declared although no body is attached; the request relies on
        // userAuth alone.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .method("POST")
                .build()
                .execute("api/auth/logout")
        return result
    }

    /**
     * パスワードリセット実行リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param parameterJson String
     * @return String?
     */
    fun updatePasswordReset(
            appContext: Context,
            appId: String,
            userId: String,
            parameterJson: String): String? {
        // No userAuth step is applied, so the reset is identified solely by what parameterJson
        // carries.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .url(requestNewDBUrl)
                .jsonBody(parameterJson)
                .method("PUT")
                .build()
                .execute("api/password_reset/update")
        return result
    }

    /**
     * 生年月日実行リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param parameterJson String
     * @return String?
     */
    fun updateBirthday(
        appContext: Context,
        appId: String,
        userId: String,
        parameterJson: String): String? {
        // Same shape as updateProfile (JSON body, userAuth, PUT) but aimed at the birthday
        // endpoint.
        val headerP: Map<String, String> = mapOf(
            "content-type" to "application/json; charset=utf-8"
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
            .headers(headerP)
            .userAuth(appContext, appId, userId)
            .url(requestNewDBUrl)
            .jsonBody(parameterJson)
            .method("PUT")
            .build()
            .execute("api/user/birthday")
        return result
    }

    /**
     * 新規ユーザーの再発行
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun republishSignup(
            appContext: Context,
            appId: String,
            userId: String): String? {
        // Republish requests carry no headers, parameters or body, only the user authentication.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl).method("POST").build().execute("api/signup/republish")
        return result
    }

    /**
     * メルアドの再発行
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun republishEmail(
            appContext: Context,
            appId: String,
            userId: String): String? {
        // Same shape as republishSignup but against the email republish path.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl).method("POST").build().execute("api/user/email/republish")
        return result
    }

    /**
     * パスワードリセットのメール再発行
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param parameterJson String
     * @return String?
     */
    fun publishPasswordReset(
            appContext: Context,
            appId: String,
            userId: String,
            parameterJson: String): String? {
        // Like updatePasswordReset, this is sent without userAuth, with the JSON body as its only
        // payload.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .url(requestNewDBUrl)
                .jsonBody(parameterJson)
                .method("POST")
                .build()
                .execute("api/password_reset/publish")
        return result
    }

    /**
     * ユーザーサインアップリクエスト。
     * userIdが空の場合はユーザー情報を設定しない。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param signUpJson String
     * @return String?
     */
    fun signUp(
            appContext: Context,
            appId: String,
            userId: String,
            signUpJson: String): String? {
        // The header map is applied first so that it is present whichever branch below is taken.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        // builderにヘッダーを設定する。
        var builder = HttpRequest.HttpRequestBuilder().headers(headerP)
        // The builder is reassigned because each setter returns a builder. An empty userId ("")
        // has length 0 and skips userAuth, so the signup is sent unauthenticated. A value such as
        // "15" adds the user authentication before the URL and body are set.
        if (userId.length > 0) {
            // userIdが設定されていたら、セットする。
            builder = builder.userAuth(appContext, appId, userId)
        }
        // The JSON body and POST are set after the optional auth step, then the request is sent to
        // "api/signup/new".
        val result: String? = builder.url(requestNewDBUrl).jsonBody(signUpJson).method("POST").build().execute("api/signup/new")
        return result
    }

    /**
     * メルアド変更リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param email String
     * @return String?
     */
    fun updateEmail(
            appContext: Context,
            appId: String,
            userId: String,
            email: String): String? {
        // The new address is sent as the form field "email", matching the form-encoded header.
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/x-www-form-urlencoded"
        )
        val parameterP: Map<String, String> = mapOf(
                "email" to email
        )
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .params(parameterP)
                .method("PUT")
                .build()
                .execute("api/user/email/update")
        return result
    }

    /**
     * パスワード変更リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param accessToken String
     * @param parameterJson String
     * @return String?
     */
    fun updatePassword(
            appContext: Context,
            appId: String,
            userId: String,
            accessToken: String,
            parameterJson: String): String? {
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        // The only method here using tokenAuth, so the caller-supplied accessToken joins the
        // context, app and user values in authenticating the password change.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .tokenAuth(appContext, appId, userId, accessToken)
                .url(requestNewDBUrl)
                .jsonBody(parameterJson)
                .method("PUT")
                .build()
                .execute("api/user/password/update")
        return result
    }

    /**
     * プロフィール情報更新リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param profileJson String
     * @return String?
     */
    fun updateProfile(
            appContext: Context,
            appId: String,
            userId: String,
            profileJson: String): String? {
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        // Shares the "api/user/profile" path with getProfile; PUT with profileJson updates while
        // GET reads.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .jsonBody(profileJson)
                .method("PUT")
                .build()
                .execute("api/user/profile")
        return result
    }

    /**
     * フリー質問回答情報更新リクエスト。
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @param answerJson String
     * @return String?
     */
    fun updateFreeQuestion(
            appContext: Context,
            appId: String,
            userId: String,
            answerJson: String): String? {
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/json; charset=utf-8"
        )
        // Sends answerJson as the body of a PUT to the free-question endpoint.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .userAuth(appContext, appId, userId)
                .url(requestNewDBUrl)
                .jsonBody(answerJson)
                .method("PUT")
                .build()
                .execute("api/user/free_question")
        return result
    }

    /**
     * アプリ登録リクエスト。
     * @param appContext Context
     * @param appId String
     * @param parameters Map<String, String>
     * @return String?
     */
    fun createApp(
            appContext: Context,
            appId: String,
            parameters: Map<String, String>): String? {
        // Credentials for basic auth come from AppCommonData rather than from the signed-in user,
        // so this request does not depend on userAuth.
        val id = AppCommonData.getInstance().getUserId()
        val pass = AppCommonData.getInstance().getUserPass()
        // The path is built by concatenation, for example a register URL of "reg/" and appId "A1"
        // give "reg/apps_id/A1", so the register URL must end with the separator itself.
        val url = AppCommonData.getInstance().getUserRegistUrl() + "apps_id/" + appId
        val headerP: Map<String, String> = mapOf(
                "content-type" to "application/x-www-form-urlencoded"
        )
        // The caller's parameters map is passed straight through as form fields, and this request
        // uses requestBaseUrl rather than requestNewDBUrl.
        val result: String? = HttpRequest.HttpRequestBuilder()
                .headers(headerP)
                .basicAuth(id, pass) // 認証情報をセットする。
                .url(requestBaseUrl)
                .params(parameters)
                .method("POST")
                .build()
                .execute(url)
        return result
    }

    /**
     * 認証トークン取得
     * @param appContext Context
     * @param appId String
     * @param userId String
     * @return String?
     */
    fun getAuthToken(
            appContext: Context,
            appId: String,
            userId: String): String? {
        // A GET on the token endpoint authenticated by userAuth; the returned string is handed
        // back unparsed.
        val result: String? =
                HttpRequest.HttpRequestBuilder().userAuth(appContext, appId, userId).url(requestNewDBUrl).method("GET").build().execute("api/auth/token")
        return result
    }

    /**
     * Holds the shared instance used by callers that do not construct the repository themselves.
     */
    companion object {
        private var instance: ApiRequestRepository? = null

        fun getInstance(): ApiRequestRepository {
            // The first null check skips locking once an instance exists, and the second check
            // inside synchronized stops two threads that both saw null from each creating a
            // repository.
            return instance ?: synchronized(this) {
                // The dao is taken from OmiseAppApplication.appContainer, so that container must
                // be initialised before the first call.
                instance ?: ApiRequestRepository(
                        OmiseAppApplication.appContainer.userAnswerDao
                ).also { instance = it }
            }
        }
    }
}
