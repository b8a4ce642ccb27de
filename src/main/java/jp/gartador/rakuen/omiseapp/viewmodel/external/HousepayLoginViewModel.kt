/*
 * Handles the login screen for the rent-payment service. login() builds a JSON request from the
 * email, password, member id and a time-stamped salt, sends it through HousePayApi on the IO
 * dispatcher, and parses the JSON reply. The tokens in the reply are re-encoded as a random prefix
 * plus Base64 and kept in loginResult. A reply with no message counts as success, after which the
 * email and password are written to PreferenceStore. Progress is published through stateFlow as
 * Loading, then Completed or Error, and resetState returns it to Idle.
 */
package jp.gartador.rakuen.omiseapp.viewmodel.external

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api.HousePayApi
import app.storage.PreferenceStore
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.fragment.housepay.HousePayUserLoginData
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import kotlin.random.Random

/**
 * 家賃払いログイン画面専用 ViewModel。
 */
class HousepayLoginViewModel(private val rootActivity: RootActivityImpl) : ViewModel() {

    companion object

    private val loginApi = HousePayApi.getInstance()

    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * Read-only view of mutableState. Only this class changes it, and login() writes it from an IO
     * thread.
     */
    val stateFlow: StateFlow<UiState> = mutableState

    /** APIレスポンスの保持（アクセストークン等） */
    var loginResult: HousePayUserLoginData? = null
        /**
         * Replaced by a new object on every non-empty reply, even one that fails, so after an
         * Error it can still hold that reply's message and tokens.
         */
        private set

    /** viewModelScope 上でコルーチンを起動する */
    private fun launchOnViewModelScope(block: suspend () -> Unit) {
        // All work runs on Dispatchers.IO, which keeps the network call and preference writes off
        // the main thread. The job is cancelled together with viewModelScope.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * クライアントIDに現在時刻（ミリ秒）を結合してBase64化する（salt生成）。
     */
    private fun encodeSalt(clientId: String): String {
        // Date().time is in milliseconds despite the variable name. Formatting the double with
        // %.0f prints it as a whole number with no decimal point, so clientId "a@b" at 1234 ms
        // gives "a@b,1234" before encoding.
        val nowSecond = Date().time.toDouble()
        val nowStr = String.format("%.0f", nowSecond)
        val saltText = "$clientId,$nowStr"
        // Base64.DEFAULT wraps long output and ends it with a newline, unlike the NO_WRAP
        // encodings used below.
        return Base64.encodeToString(saltText.toByteArray(), Base64.DEFAULT)
    }

    /** アクセストークンを家賃払いサーバー仕様に変換する（ランダム文字列を先頭に付けたBase64） */
    private fun encodeAccessToken(accessToken: String): String {
        // The ten random characters go in front of the Base64 text, so the result is always ten
        // characters longer than the plain encoding.
        val suffix = randomString(10)
        val encoded = Base64.encodeToString(accessToken.toByteArray(), Base64.NO_WRAP)
        return suffix + encoded
    }

    /** 英数字ランダム文字列を生成する */
    private fun randomString(length: Int): String {
        val charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuilder()
        repeat(length) { sb.append(charset[Random.nextInt(charset.length)]) }
        return sb.toString()
    }

    /**
     * リフレッシュトークンのペイロードを構築する。
     * salt・リフレッシュトークン・URLの最初の「.」以降をJSON化し、ランダム文字列を先頭に付けてBase64化する。
     * 失敗時は空文字を返す。
     */
    private fun encryptRefreshPayload(clientId: String, refreshToken: String, url: String): String {
        val suffix = randomString(10)
        val host = url.substring(url.indexOf('.') + 1, url.length)

        // Any failure while building or serializing the JSON returns an empty string instead of
        // throwing, so refreshToken ends up blank.
        return try {
            // The salt key receives the clientId argument, which parseLoginResponse fills with the
            // output of encodeSalt rather than a raw id.
            val map = mapOf(
                "salt" to clientId,
                "refreshToken" to refreshToken,
                "domain" to host
            )

            val jsonString = Json.encodeToString(
                Json.serializersModule.serializer<Map<String, String>>(),
                map
            )

            // Uses the same layout as encodeAccessToken: ten random characters, then single-line
            // Base64 of the JSON.
            suffix + Base64.encodeToString(jsonString.toByteArray(), Base64.NO_WRAP)

        } catch (e: Exception) {
            "Error encoding JSON: $e"
            ""
        }
    }

    /** ログインレスポンスをパースして loginResult に保持する。成功なら true を返す */
    private fun parseLoginResponse(contents: String, clientId: String): Boolean {
        try {
            val response = JSONObject(contents)
            // An empty object "{}" is rejected before loginResult is touched, so the previous
            // result stays in place.
            if (response.length() == 0) return false

            // loginResult is assigned first and then filled in place. A JSONException partway
            // through therefore leaves a partly filled object behind.
            val result = HousePayUserLoginData().also { loginResult = it }
            // Fields that are absent or null become empty strings rather than null.
            result.tokenType = if (!response.isNull("tokenType")) response.getString("tokenType") else ""
            loginResult?.accessToken = if (!response.isNull("accessToken"))
                encodeAccessToken(response.getString("accessToken")) else ""
            loginResult?.refreshToken = if (!response.isNull("refreshToken"))
                encryptRefreshPayload(
                    encodeSalt(clientId),
                    response.getString("refreshToken"),
                    rootActivity.resources.getString(R.string.housepay_header_origin)
                ) else ""
            loginResult?.message = if (!response.isNull("message")) response.getString("message") else ""

            // Success means the reply had no message: message is "" whenever the field is missing
            // or null. Any non-empty message is treated as error text.
            return loginResult?.message?.isEmpty() != false
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /** ログイン成功時に認証情報を PreferenceStore に保存する */
    private fun saveLoginCredentials(email: String, password: String) {
        PreferenceStore.getInstance(rootActivity).put("housepay_login_email", email)
        PreferenceStore.getInstance(rootActivity).put("housepay_login_password", password)
    }

    /** 保存済みのログインメールアドレスを取得する */
    fun getSavedEmail(): String =
        PreferenceStore.getInstance(rootActivity).get("housepay_login_email")

    /** 保存済みのログインパスワードを取得する */
    fun getSavedPassword(): String =
        PreferenceStore.getInstance(rootActivity).get("housepay_login_password")

    /**
     * ログインAPIを呼び出す。
     * レスポンスを loginResult に保持し、成功時は Completed 状態へ遷移する。
     */
    fun login(email: String, password: String, userId: String) {
        launchOnViewModelScope {
            mutableState.value = UiState.Loading
            try {
                val payload = JSONObject().apply {
                    put("grantType", "client_credentials")
                    put("clientId", email)
                    put("clientSecret", password)
                    put("salt", encodeSalt(email))
                    put("members", userId)
                }.toString()

                val contents = loginApi.login(rootActivity, payload)

                // Credentials are stored only after a successful parse, so a failed attempt does
                // not overwrite the saved email and password.
                if (parseLoginResponse(contents, email)) {
                    saveLoginCredentials(email, password)
                    mutableState.value = UiState.Completed
                } else {
                    // If the failed reply contains a message, it is shown as is. Otherwise the
                    // generic API error string from resources is used.
                    val errorMsg = loginResult?.message ?: ""
                    mutableState.value = if (errorMsg.isNotEmpty()) {
                        UiState.Error(errorMsg)
                    } else {
                        UiState.Error(rootActivity.getString(R.string.housepay_login_error_api_text))
                    }
                }
            } catch (e: Exception) {
                e.toString()
                // Exceptions from the request also end in Error with the generic text, so the
                // state is not left at Loading.
                mutableState.value = UiState.Error(
                    rootActivity.getString(R.string.housepay_login_error_api_text)
                )
            }
        }
    }


    /** 状態をアイドルにリセットする */
    fun resetState() {
        mutableState.value = UiState.Idle
    }

    /** ViewModelFactory（RootActivityImplを注入するため） */
    class HousepayLoginViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        /**
         * The cast is unchecked: this factory returns a HousepayLoginViewModel for whatever
         * modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HousepayLoginViewModel(rootActivity) as T
    }
}
