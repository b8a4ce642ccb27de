/*
 * Fetches and updates the user's profile through the repository on IO coroutines and reports
 * progress through a single state flow. A successful fetch decodes data.profile into profile and
 * emits SuccessWithData("get_profile"), while a successful update emits
 * SuccessWithData("update_profile"). Both operations write to the same flow, so the tag tells
 * their successes apart, and overlapping calls overwrite each other's states. Only a failed fetch
 * with code 403 logs the app out.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import data.model.user.UserProfile
import app.storage.AppSettings

/**
 * ユーザープロフィールを管理する ViewModel
 */
class UserProfileViewModel(
  internal var activity: RootActivityImpl
) : ViewModel() {
  class UserProfileFactory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Returns a UserProfileViewModel whatever modelClass is asked for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = UserProfileViewModel(activity) as T
  }

  /**
   * It stays null until a fetch decodes a profile, and it keeps the previous value when a
   * successful reply has no profile.
   */
  var profile: UserProfile? = null
    private set
  private val repository = ApiRequestRepository.getInstance()
  private val _state = MutableStateFlow<UiState>(UiState.Idle)

  /** プロフィール処理の状態を通知するStateFlow。 */
  val state: StateFlow<UiState> = _state

  private fun launchBlock(block: suspend () -> Unit) {
    viewModelScope.launch(Dispatchers.IO) { block() }
  }

  private fun parseProfile(obj: JsonObject?) {
    if (obj != null) {
      // Unknown keys are ignored, but other decoding errors throw and end as the fetch error in
      // fetchProfile.
      val json = Json { ignoreUnknownKeys = true }
      this.profile = json.decodeFromJsonElement<UserProfile>(obj)
    }
  }

  private fun handleProfileResponse(response: String, appId: String) {
    val root = Json.parseToJsonElement(response).jsonObject
    val success = root["success"]?.jsonPrimitive?.int == 1
    if (success) {
      // The path is data.profile, as in {"success":1,"data":{"profile":{...}}}, and a non-object
      // data throws into the catch.
      val profObj = root["data"]?.jsonObject?.get("profile")?.jsonObject
      parseProfile(profObj)
      _state.value = UiState.SuccessWithData("get_profile")
    } else {
      if (root["code"]?.jsonPrimitive?.int == 403) {
        // The logout flag uses activity.appId.
        AppSettings.getInstance(activity).setLoggedIn(activity.appId, false)
        _state.value = UiState.Error("403")
      } else {
        val msg = activity.getString(R.string.error_get_user_profile)
        _state.value = UiState.Error(msg)
      }
    }
  }

  private fun handleUpdateResponse(response: String, appId: String, userId: String, profile: String) {
    val root = Json.parseToJsonElement(response).jsonObject
    // There is no 403 branch here, so a code of 403 still gives the generic update error.
    val success = root["success"]?.jsonPrimitive?.int == 1
    if (success) {
      _state.value = UiState.SuccessWithData("update_profile")
    } else {
      val msg = activity.getString(R.string.error_update_user_profile)
      _state.value = UiState.Error(msg)
    }
  }

  fun fetchProfile(appId: String, userId: String) {
    launchBlock {
      _state.value = UiState.Loading
      try {
        val responses = repository.getProfile(activity, appId, userId)
        // A null response makes !! throw, which gives the same error as a failed request.
        handleProfileResponse(responses!!, appId)
      } catch (e: Exception) {
        val msg = activity.getString(R.string.error_get_user_profile)
        _state.value = UiState.Error(msg)
      }
    }
  }

  fun updateProfile(appId: String, userId: String, profileJson: String) {
    launchBlock {
      _state.value = UiState.Loading
      try {
        // The JSON is passed unchanged, and profile is not refreshed after the update.
        val responses = repository.updateProfile(activity, appId, userId, profileJson)
        handleUpdateResponse(responses!!, appId, userId, profileJson)
      } catch (e: Exception) {
        val msg = activity.getString(R.string.error_update_user_profile)
        _state.value = UiState.Error(msg)
      }
    }
  }

  /** 状態を初期化する。 */
  fun reset() { _state.value = UiState.Idle }
}
