/*
 * Drives a card screen by fetching the service detail, member info and card list through the
 * shared payment client on the IO dispatcher. Each JSON response is parsed into fields held by the
 * view model, and the outcome is published as tagged UiState values on state. Parsing the service
 * detail also writes the card background kind, logo URL and text color into AppSettings under the
 * activity's container app id. loadCardBackground and themeColor read those settings back, so they
 * only reflect the server after checkService or requestLogin has parsed a service detail. The card
 * detail and template getters return null until their parse has succeeded once.
 */
package jp.gartador.rakuen.omiseapp.viewmodel.external

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api.OricoApi
import java.io.File
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.orico.OricoCardData
import jp.gartador.rakuen.fragment.orico.OricoColor
import jp.gartador.rakuen.fragment.orico.OricoListCardData
import jp.gartador.rakuen.fragment.orico.OricoServiceDetailData
import jp.gartador.rakuen.fragment.orico.OricoUserInfoData
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.storage.AppSettings
import app.storage.BitmapLoader
import app.storage.PreferenceStore

/**
 * ORICO カードサービスのビジネスロジックを担うViewModel。
 *
 * ## 担当機能
 * - サービス情報（カードテンプレート・デザイン）の取得
 * - ログイン状態の確認（会員情報・カード情報を組み合わせて判定）
 * - カードデザインのレンダリング（プリセット背景・カスタム画像）
 * - アプリID・カード情報の取得（UIからViewModel経由でアクセス）
 *
 * @property rootActivity RootActivityImpl（画像ロードとSettings取得に使用）
 */
class CardViewModel internal constructor(private val rootActivity: RootActivityImpl) : ViewModel() {
    /**
     * Assigned only by parseMember and read only by hasMember.
     */
    private var userInfo: OricoUserInfoData? = null
    /**
     * Raw "data" array from the latest card list response; the default card is chosen from it by
     * index.
     */
    private var cardList: JSONArray? = null
    /**
     * Replaced by a new object on every parseCardTemplate call that finds a "data" key, so
     * requestLogin can dereference it with !! once that parse has returned true.
     */
    private var cardTemplate: OricoServiceDetailData? = null
        private set
    /**
     * Recreated empty on every card list parse that finds "data", so its fields keep their
     * defaults when no entry qualifies.
     */
    private var cardDetails: OricoListCardData? = null
        private set
    private val paymentClient: OricoApi = OricoApi.getInstance()
    /**
     * Starts as Idle; each public request sets Loading first and then exactly one tagged Success
     * or Error value, and the tag ("requestLoginState" or "requestServiceState") tells the
     * observer which request finished.
     */
    private val stateFlow = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = stateFlow

    /**
     * カード一覧 APIレスポンスJSONをパースしてカード情報を構築する
     * @param response APIレスポンス文字列
     * @return true: 成功 / false: 失敗
     */
    private fun parseCardList(response: String): Boolean {
        // Returns false when "data" is absent or the JSON is invalid; an empty array still returns
        // true with an empty cardDetails.
        try {
            val objRoot = JSONObject(response)

            if (!objRoot.has("data")) {
                return false
            }
            cardList = objRoot.getJSONArray("data")

            cardDetails = OricoListCardData()
            if (cardList!!.length() != 0) {
                for (i in 0 until cardList!!.length()) {
                    val objValue = cardList!!.getJSONObject(i)

                    // The only entry of a one-item list is taken even without isDefault; otherwise
                    // the first entry with isDefault == 1 wins, e.g. [{isDefault:0},{isDefault:1}]
                    // picks the second. If no entry is marked, cardDetails stays empty. A missing
                    // isDefault throws, and the method returns false.
                    if (cardList!!.length() == 1 || objValue.getInt("isDefault") == 1) {
                        // org.json isNull is true both for an explicit null and for a missing key,
                        // so either case stores an empty string.
                        cardDetails?.gmoCardNo = if (!objValue.isNull("gmoCardNo")) {
                            objValue.getString("gmoCardNo")
                        } else {
                            ""
                        }
                        cardDetails?.gmoCardName = if (!objValue.isNull("gmoCardName")) {
                            objValue.getString("gmoCardName")
                        } else {
                            ""
                        }
                        cardDetails?.memberId =
                            if (!objValue.isNull("memberId")) objValue.getString(
                                "memberId"
                            ) else ""

                        // Stops at the first match, so any later entry also marked default is
                        // ignored.
                        break
                    }
                }
            }
            return true

        } catch (e: JSONException) {
            // The exception text is discarded; callers only see the false result.
            e.toString()
            return false
        }
    }

    /**
     * 会員情報 APIレスポンスJSONをパースして [userInfo] に保存する
     * @param response APIレスポンス文字列
     * @return true: 成功 / false: 失敗
     */
    private fun parseMember(response: String): Boolean {
        try {
            val objValue = JSONObject(response)

            // An empty object {} parses fine but is still reported as failure, which requestLogin
            // treats as logged out.
            if (objValue.length() == 0) {
                return false
            }

            // userInfo is replaced before the fields are read, so a type error part-way leaves a
            // partly filled object here even though the method returns false.
            userInfo =
                jp.gartador.rakuen.fragment.orico.OricoUserInfoData()
            // Missing or null keys fall back to 0, "" or false; a present value of the wrong type
            // throws and fails the whole parse.
            userInfo?.id = if (!objValue.isNull("id")) objValue.getInt("id") else 0
            userInfo?.customerCode =
                if (!objValue.isNull("customerCode")) objValue.getString("customerCode") else ""
            userInfo?.email = if (!objValue.isNull("email")) objValue.getString(
                "email"
            ) else ""
            userInfo?.mobilePhone =
                if (!objValue.isNull("mobilePhone")) objValue.getString("mobilePhone") else ""
            userInfo?.hasPasscode =
                if (!objValue.isNull("hasPasscode")) objValue.getBoolean("hasPasscode") else false
            userInfo?.affiliateId =
                if (!objValue.isNull("affiliateId")) objValue.getString("affiliateId") else ""
            userInfo?.hasTopicUnread =
                if (!objValue.isNull("hasTopicUnread")) objValue.getBoolean("hasTopicUnread") else false
            userInfo?.receiveSms =
                if (!objValue.isNull("receiveSms")) objValue.getString("receiveSms") else ""
            userInfo?.passwordExpiredAt =
                if (!objValue.isNull("passwordExpiredAt")) objValue.getString("passwordExpiredAt") else ""

            return true
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /**
     * サービス詳細 APIレスポンスJSONをパースしてテンプレート・カスタムスタイルを保存する
     * @param response APIレスポンス文字列
     * @return true: 成功 / false: 失敗
     */
    private fun parseCardTemplate(response: String): Boolean {
        try {
            val objRoot = JSONObject(response)

            // Without "data" the service counts as absent: checkService reports an error and
            // requestLogin reports Logout.
            if (!objRoot.has("data")) {
                return false
            }

            val objValue = objRoot.getJSONObject("data")
            cardTemplate = OricoServiceDetailData()
            // Null is kept here rather than an empty string because applyCardBackground and
            // requestLogin branch on null.
            cardTemplate?.cardTemplate =
                if (!objValue.isNull("cardTemplate")) objValue.getString("cardTemplate") else null
            cardTemplate?.logo =
                if (!objValue.isNull("logo")) objValue.getString("logo") else null
            // The background is stored before the custom style is read, so a malformed
            // cardCustomStyle still leaves the new background saved while the method returns
            // false.
            applyCardBackground(cardTemplate?.cardTemplate, cardTemplate?.logo)

            if (!objValue.isNull("cardCustomStyle")) {
                cardTemplate?.cardCustomStyle = objValue.getString("cardCustomStyle")
                var cardCustomStyleJson: JSONObject? = null
                if ((cardTemplate?.cardCustomStyle != null)) {
                    // cardCustomStyle arrives as a string holding JSON and is parsed a second
                    // time; invalid content throws and makes the whole parse return false.
                    cardCustomStyleJson = JSONObject(cardTemplate!!.cardCustomStyle!!)
                }
                if (cardCustomStyleJson != null) {
                    if (!cardCustomStyleJson.isNull("textColor")) applyTextColor(
                        cardCustomStyleJson.getString(
                            "textColor"
                        )
                    )
                }
            }

            return true
        } catch (e: JSONException) {
            e.toString()
            return false
        }
    }

    /**
     * 指定 URL の画像を非同期ダウンロードし、完了コールバックへ渡す
     * @param imageUrl ダウンロード対象の画像 URL
     * @param completedCallback 完了通知を受け取るコールバック
     */
    private fun loadCardImage(imageUrl: String, completedCallback: (Boolean, Bitmap?) -> Unit) {
        // Runs the download inside an IO coroutine; an exception thrown by downloadImage itself is
        // reported as (false, null), just like a failed status.
        launch {
            try {
                paymentClient.downloadImage(rootActivity, imageUrl) { status, bitmap ->
                    if (status) {
                        completedCallback(true, bitmap)
                    } else {
                        // A failed download always passes a null bitmap, whatever downloadImage
                        // supplied.
                        completedCallback(false, null)
                    }
                }
            } catch (e: Exception) {
                e.toString()
                completedCallback(false, null)
            }
        }
    }

    /**
     * カスタムスタイルのテキスト色を AppSettings に保存する
     * @param textColor16 16進カラーコード文字列。null の場合は保存しない
     */
    private fun applyTextColor(textColor16: String?) {
        // A null color leaves whatever value was stored before.
        if (textColor16 != null)
            AppSettings.getInstance(rootActivity).setTextColor(rootActivity.container_app_id, textColor16)
    }

    /**
     * カードテンプレートまたはロゴ URL に基づいてカード背景種別を AppSettings に保存する
     * @param template カードテンプレート文字列
     * @param logo ロゴ画像 URL
     */
    private fun applyCardBackground(template: String?, logo: String?) {
        // Both null stores "card-black". Only a logo stores "card-original" plus the logo URL. Any
        // non-null template is stored as is and the logo is ignored, e.g. template "card-green"
        // with a logo stores "card-green".
        if (template == null && logo == null) {
            AppSettings.getInstance(rootActivity)
                .setCardBackground(rootActivity.container_app_id, "card-black")
        } else if (template == null && logo != null) {
            AppSettings.getInstance(rootActivity)
                .setCardBackground(rootActivity.container_app_id, "card-original")
            AppSettings.getInstance(rootActivity).setCardLogo(rootActivity.container_app_id, logo)
        } else {
            AppSettings.getInstance(rootActivity).setCardBackground(rootActivity.container_app_id, template)
        }
    }

    /**
     * IO ディスパッチャで非同期処理を実行する共通ヘルパー
     * @param block 実行する suspend ラムダ
     */
    private fun launch(block: suspend () -> Unit) {
        // Every background job runs in viewModelScope, so it is cancelled when the view model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO) { block() }
    }

    /**
     * Returns the stored background kind string, e.g. "card-orange", which parseCardType turns
     * into an OricoColor.
     */
    private val containerAppId: String
        /** 現在のアプリIDに対応するカード背景種別設定値を AppSettings から取得する */
        get() = AppSettings.getInstance(rootActivity).getCardBackground(rootActivity.container_app_id)

    /**
     * 現在の背景種別に応じた保存済みPNGからカード背景ビットマップを構築する
     * @return 構築したビットマップ
     */
    private fun buildCardBackground(): Bitmap {
        // Original and Default both fall through to home_card_bg.png, which serves as the fallback
        // when the logo download fails.
        val type = parseCardType(containerAppId)
        val imageFile = when (type) {
            OricoColor.Silver -> "home_card_bg_silver.png"
            OricoColor.Orange -> "home_card_bg_orange.png"
            OricoColor.Green -> "home_card_bg_green.png"
            else -> "home_card_bg.png"
        }
        // The directory and file name are joined by plain concatenation, so imageDirectory has to
        // end with a path separator for the file to be found.
        var returnBitmap: Bitmap = BitmapLoader.loadBitmap(
            File(AppSettings.getInstance(rootActivity.applicationContext).imageDirectory + imageFile).absolutePath
        )
        // Scales both sides by zoomScale, e.g. 1.5 turns a 400x250 image into 600x375; a scale of
        // exactly 1.0 skips the scaling step.
        if (rootActivity.zoomScale != 1.0f) {
            returnBitmap = CommonMethod.scaleBitmap(
                returnBitmap,
                (returnBitmap.width * rootActivity.zoomScale).toDouble(),
                (returnBitmap.height * rootActivity.zoomScale).toDouble()
            )
        }
        return returnBitmap
    }

    /**
     * カード種別文字列（例: `"card-orange"`）を [OricoColor] に変換する
     * @param type カード種別文字列
     * @return 対応する [OricoColor]。不明な場合は [OricoColor.Default]
     */
    private fun parseCardType(type: String?): OricoColor {
        // Null and unknown strings map to Default, the same result as "card-black".
        return when (type) {
            "card-orange" -> OricoColor.Orange
            "card-silver" -> OricoColor.Silver
            "card-black" -> OricoColor.Default
            "card-green" -> OricoColor.Green
            "card-original" -> OricoColor.Original
            else -> OricoColor.Default
        }
    }

    /**
     * カード番号をマスキング表示する（"**** **** **** XXXX" 形式）
     * @param number 生のカード番号文字列
     * @return マスキング済みの文字列
     */
    private fun maskCardNumber(number: String?): String? {

        // The placeholder text is returned unchanged, so masking an already masked "no cards"
        // value gives the same result.
        if (number == rootActivity.getString(R.string.orico_no_registered_cards)) {
            return number
        }
        if (number == null || number.isEmpty()) {
            return rootActivity.getString(R.string.orico_no_registered_cards)
        }
        var value = number
        // Values of one to three characters are padded to four with asterisks, e.g. "12" becomes
        // "**12" and then "**** **** **** **12". Longer values are appended whole, e.g. "1234"
        // gives "**** **** **** 1234".
        if (value.length == 3) {
            value = "*$value"
        } else if (value.length == 2) {
            value = "**$value"
        } else if (value.length == 1) {
            value = "***$value"
        }
        return "**** **** **** $value"
    }

    /**
     * 保存済みトークンの有無と API 結果をもとにログイン状態を判定し、[state] に通知する
     * サービス詳細・会員情報・カード一覧を順次取得して cardTemplate / userInfo / cardDetails を更新する
     * 例外が発生した場合は Logout として通知する
     * @param appId トークン保存キーに使用するアプリ ID
     */
    fun requestLogin(appId: String) {
        // Calls run strictly in order: service detail, then member info, then card list. Each step
        // runs only when the previous parse succeeded, and every exit publishes a value tagged
        // "requestLoginState".
        launch {
            stateFlow.value = UiState.Loading
            try {
                var returnValue = OricoCardData()
                val ac_name = rootActivity.getString(R.string.orico_subdomain)
                // The token is looked up under a key built from the appId argument.
                val key = "webview_auth_token_$appId"
                val key_value =
                    PreferenceStore.getInstance(rootActivity).get(key)

                // The header string is built before the blank check, but it is only sent when a
                // token exists.
                val apiToken = "Bearer $key_value"

                // サービス詳細情報を取得
                val response2 = paymentClient.getServiceDetail(rootActivity, ac_name)
                // The service detail is fetched before the token is checked, so the background and
                // text color settings are refreshed for logged-out users too.
                if (parseCardTemplate(response2)) {

                    // トークンがない場合はログアウト
                    if (key_value == null || key_value.isBlank()) {
                        returnValue.loginState =
                            jp.gartador.rakuen.fragment.orico.OricoLoginState.Logout
                        stateFlow.value =
                            UiState.ErrorWithTagData("requestLoginState", "", returnValue)
                    } else {
                        // 会員情報取得
                        val response3 = paymentClient.getUserInfo(rootActivity, ac_name, apiToken)
                        if (parseMember(response3)) {
                            // カード一覧を取得
                            val response = paymentClient.getCards(rootActivity, ac_name, apiToken)
                            if (parseCardList(response)) {
                                returnValue.loginState =
                                    jp.gartador.rakuen.fragment.orico.OricoLoginState.Login

                                returnValue.cardName = cardDetails?.gmoCardName
                                returnValue.cardNumber = maskCardNumber(cardDetails?.gmoCardNo)
                                returnValue.shopMembershipNumber = cardDetails?.memberId
                                // Mirrors applyCardBackground: a null template with a logo gives
                                // Original, both null gives parseCardType(null) which is Default,
                                // and otherwise the template string decides.
                                val cardType = parseCardType(
                                    if (cardTemplate!!.cardTemplate == null) {
                                        if (cardTemplate!!.logo != null)
                                            "card-original"
                                        else
                                            cardTemplate!!.cardTemplate
                                    } else {
                                        cardTemplate!!.cardTemplate
                                    }
                                )

                                returnValue.cardType = cardType
                                stateFlow.value =
                                    UiState.SuccessWithTagData("requestLoginState", returnValue)
                            } else {
                                // カード一覧の取得に失敗した場合はトークンを削除してログアウト
                                val key = "webview_auth_token_${rootActivity.container_app_id}"
                                // Removes the token stored under the container app id, so a later
                                // requestLogin with that id finds no token and reports Logout
                                // without calling the member APIs.
                                PreferenceStore.getInstance(rootActivity).remove(key)
                                returnValue.loginState =
                                    jp.gartador.rakuen.fragment.orico.OricoLoginState.Logout
                                stateFlow.value =
                                    UiState.ErrorWithTagData("requestLoginState", "", returnValue)
                            }
                        } else {
                            // Same token removal as on card list failure, here because the member
                            // response was empty or unparseable.
                            val keyme = "webview_auth_token_${rootActivity.container_app_id}"
                            PreferenceStore.getInstance(rootActivity).remove(keyme)
                            returnValue.loginState =
                                jp.gartador.rakuen.fragment.orico.OricoLoginState.Logout
                            stateFlow.value =
                                UiState.ErrorWithTagData("requestLoginState", "", returnValue)
                        }
                    }

                } else {
                    // サービスが無い場合
                    returnValue.loginState =
                        jp.gartador.rakuen.fragment.orico.OricoLoginState.Logout
                    stateFlow.value =
                        UiState.ErrorWithTagData("requestLoginState", "", returnValue)
                }
            } catch (e: Exception) {
                e.toString()

                // Any exception, including network errors and the !! dereferences above, ends as
                // Logout with a new empty OricoCardData.
                var returnValue =
                    jp.gartador.rakuen.fragment.orico.OricoCardData()
                returnValue.loginState =
                    jp.gartador.rakuen.fragment.orico.OricoLoginState.Logout
                stateFlow.value = UiState.ErrorWithTagData("requestLoginState", "", returnValue)
            }
        }
    }

    /**
     * Fetches only the service detail. On success this refreshes the background and text color in
     * AppSettings and publishes "requestServiceState" with no payload; any failure publishes an
     * error with the same tag.
     */
    fun checkService() {
        launch {
            stateFlow.value = UiState.Loading
            try {
                val ac_name = rootActivity.getString(R.string.orico_subdomain)
                val response = paymentClient.getServiceDetail(rootActivity, ac_name)

                if (parseCardTemplate(response)) {
                    //サービス有の場合
                    stateFlow.value = UiState.SuccessWithTagData("requestServiceState", null)
                } else {
                    // サービスが無い場合
                    stateFlow.value = UiState.ErrorWithTagData("requestServiceState", "", null)
                }
            } catch (e: Exception) {
                e.toString()
                stateFlow.value = UiState.ErrorWithTagData("requestServiceState", "", null)
            }
        }
    }

    /**
     * カード背景画像を読み込み、完了コールバックに渡す。
     * Original 以外、または画像取得に失敗した場合は保存済みの背景PNGを返す。
     * @param completedCallback 完了通知を受け取るコールバック
     */
    fun loadCardBackground(completedCallback: (Boolean, Bitmap?) -> Unit) {
        // Only Original tries the stored logo URL, and the callback gets true only with a
        // downloaded non-null bitmap. Every other case passes false with the stored PNG
        // background, built synchronously on the calling thread for non-Original types.
        val type = parseCardType(containerAppId)
        if (type == OricoColor.Original) {
            val imageUrl = AppSettings.getInstance(rootActivity).getCardLogo(rootActivity.container_app_id)
            loadCardImage(imageUrl) { status_code, bitmap ->
                if (status_code && bitmap != null) {
                    completedCallback(true, bitmap)
                } else {
                    // This fallback runs inside the download callback rather than on the caller's
                    // thread.
                    completedCallback(false, buildCardBackground())
                }
            }
        } else {
            completedCallback(false, buildCardBackground())
        }
    }

    /**
     * 現在のアプリに対応する保存済みアプリ ID を AppSettings から返す
     * @return 保存済みアプリ ID 文字列
     */
    fun getAppId(): String {
        // Reads the id stored in AppSettings under the container app id.
        return AppSettings.getInstance(rootActivity).getStoredAppId(rootActivity.container_app_id)
    }

    /**
     * カード一覧から選択されたカード情報を返す
     * @return カード名・カード番号・会員番号を含む [OricoListCardData]
     */
    fun getCardDetails(): jp.gartador.rakuen.fragment.orico.OricoListCardData? = cardDetails

    /**
     * Null until a service detail has been parsed; afterwards it holds the latest template, logo
     * and raw custom style string.
     */
    fun getCardTemplate(): jp.gartador.rakuen.fragment.orico.OricoServiceDetailData? = cardTemplate

    /**
     * True only after a successful member parse whose hasPasscode was true; a missing or null
     * hasPasscode counts as false.
     */
    val hasMember: Boolean
        get() = userInfo != null && userInfo?.hasPasscode == true

    /** カスタムスタイルの文字色 (サービス詳細の cardCustomStyle.textColor、AppSettings に保存済み) */
    val themeColor: String?
        get() = AppSettings.getInstance(rootActivity).getTextColor(rootActivity.container_app_id)

    /**
     * Each create call returns a new CardViewModel bound to the given activity, whatever
     * modelClass names; the cast is unchecked, so callers must request CardViewModel.
     */
    class CardViewModelFactory(private val rootActivity: RootActivityImpl) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CardViewModel(rootActivity) as T
        }
    }
}
