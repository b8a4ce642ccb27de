/*
 * Runs account deletion: it calls the repository's cancelUser on an IO coroutine, parses the JSON
 * reply and publishes Loading, Completed or Error through state. On success it either blanks the
 * per-app ids and tokens (when hasAppSettings is true) or wipes the repository, the coupon store,
 * the preference files, the stored credentials and the WebView cookies. A failure with code 403
 * also marks the app as logged out. Observers should call resetState to return to Idle after
 * handling a result.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.settings.AppCommonData
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponReadStore
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppSettings
import app.storage.PreferenceStore

/**
 * 退会処理を担うViewModel。
 *
 * 退会APIを呼び出し、WebViewのCookie・SharedPreferencesを手動クリアする。
 * APIレスポンスの分岐では成否とHTTP 403（認証切れ）を判別し、それぞれに対応した状態変化を行う。
 */
class DeleteUserViewModel(
  internal var activity: RootActivityImpl
) : ViewModel() {

  /**
   * ViewModelインスタンスを生成するファクトリ。RootActivityImpl を引数に受け取る。
   */
  class DeleteUserFactory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns a DeleteUserViewModel whatever modelClass is asked for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DeleteUserViewModel(activity) as T
  }

  /**
   * clear() in clearUserData acts on this same instance.
   */
  private val repository = ApiRequestRepository.getInstance()
  private val _state = MutableStateFlow<UiState>(UiState.Idle)

  /** 退会処理の状態を通知するStateFlow。 */
  val state: StateFlow<UiState> = _state

  /** WebView の Cookie（認証情報含む）をすべて削除する */
  private fun clearCookies() {
    val cookieManager = CookieManager.getInstance()
    // The null callbacks mean completion is not observed, and flush then writes the cookie store
    // to persistent storage.
    cookieManager.removeAllCookies(null)
    cookieManager.removeSessionCookies(null)
    cookieManager.flush()
  }

  /** APP独自のSharedPreferences・PreferenceStoreをクリアする（退会完了時に呼ぶ） */
  private fun clearUserData() {
    repository.clear()
    val couponDataStore = CouponReadStore(activity)
    // The coupon clear runs in its own coroutine and is not awaited, so the rest of the wipe and
    // the Completed state can come before it finishes.
    viewModelScope.launch {
      couponDataStore.clearAll()
    }
    AppSettings.getInstance(activity).clear()
    // The file name joins prefKey and appId with an underscore, so prefKey "p" with appId "a1"
    // clears file "p_a1".
    val prefs = activity.getSharedPreferences(
      AppCommonData.getInstance().prefKey + "_" + activity.appId,
      Context.MODE_PRIVATE
    )
    prefs.edit().clear().apply()
    PreferenceStore.getInstance(activity).remove("email")
    PreferenceStore.getInstance(activity).remove("password")
    // For appId "a1" the key removed is "webview_auth_token_a1".
    val webviewKey = "webview_auth_token_${activity.appId}"
    PreferenceStore.getInstance(activity).remove(webviewKey)

    // WebView のログイン Cookie を削除
    clearCookies()
  }

  /**
   * APP独自設定ファイルのみをリセットする（hasAppSettings == true の場合に使用）。
   */
  private fun resetLocalSettings() {
    // Only the values for activity.appId are blanked, and cookies and the other preferences are
    // kept.
    AppSettings.getInstance(activity).setUserId(activity.appId, "")
    AppSettings.getInstance(activity).setAccessToken(activity.appId, "")
    AppSettings.getInstance(activity).setTransferCode(activity.appId, "")
    // InstallTag・Stamp もリセット
    activity.saveInstallTag(activity.appId, "")
    activity.removeStampById(activity.appId)
  }

  private fun launchBlock(block: suspend () -> Unit) {
    // Work runs on Dispatchers.IO inside viewModelScope, so it is cancelled when the ViewModel is
    // cleared.
    viewModelScope.launch(Dispatchers.IO) {
      block()
    }
  }

  /** 退会APIのレスポンスを処理する（成功・失敗・403認証切れの分岐）。 */
  private fun handleDeleteResponse(response: String) {
    val json = Json.parseToJsonElement(response).jsonObject
    // A missing "success" gives null and counts as failure, while a non-integer value throws and
    // reaches deleteUser's catch.
    val success = json["success"]?.jsonPrimitive?.int == 1
    if (success) {
      // The branch picks between a partial reset and a full wipe, and only the full wipe clears
      // cookies.
      if (activity.hasAppSettings) {
        resetLocalSettings()
      } else {
        clearUserData()
      }
      _state.value = UiState.Completed
    } else {
      // {"success":0,"code":403} leads here, and any other code, or none, leads to the localized
      // error.
      if (json["code"]?.jsonPrimitive?.int == 403) {
        // 認証切れのためログイン状態を解除する
        AppSettings.getInstance(activity).setLoggedIn(activity.appId, false)
        // The error carries the literal "403" instead of a localized message, so it stays distinct
        // from the generic failure.
        _state.value = UiState.Error("403")
      } else {
        val msg = activity.getString(R.string.error_delete_user)
        _state.value = UiState.Error(msg)
      }
    }
  }

  /**
   * 退会APIを呼び出す。
   * @param appId アプリ識別子
   * @param userId 退会対象ユーザーID
   * @param note 退会理由
   */
  fun deleteUser(appId: String, userId: String, note: String) {
    launchBlock {
      // Loading is set before the request, so it replaces any earlier Completed or Error.
      _state.value = UiState.Loading
      try {
        val responses = repository.cancelUser(activity, appId, userId, note)
        // A null response makes !! throw, and that exception, like JSON parsing errors, ends in
        // the generic error.
        handleDeleteResponse(responses!!)
      } catch (e: Exception) {
        val msg = activity.getString(R.string.error_delete_user)
        _state.value = UiState.Error(msg)
      }
    }
  }

  /** 状態を初期化する。 */
  fun resetState() { _state.value = UiState.Idle }

}
