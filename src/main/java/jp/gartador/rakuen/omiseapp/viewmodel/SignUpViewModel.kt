package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.storage.AppSettings
import data.model.auth.SignUpData
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * 会員登録：新規登録 (api/signup/new)、認証コードによる有効化 (api/signup/activate)、認証コードの再送
 * (api/signup/republish)。メールアドレス変更の認証コード確認 (api/user/email/activate) と再送
 * (api/user/email/republish) も扱う。成功は SuccessWithData("signup" / "activate" / "republish")。
 */
class SignUpViewModel(private val activity: RootActivityImpl) : ViewModel() {
    private val repository: ApiRequestRepository = ApiRequestRepository.getInstance()
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val stateFlow: StateFlow<UiState> = _state

    fun clearState() {
        _state.value = UiState.Idle
    }

    fun signUp(
        omiId: String,
        omiUserId: String,
        email: String,
        password: String,
        gender: String,
        postalCode: String,
        dateOfBirth: String,
        appVersion: String?,
        deviceName: String,
        deviceIdentity: String?,
        deviceFcm: String
    ) {
        launch {
            _state.value = UiState.Loading
            try {
                val json = JSONObject()
                json.put("app_id", omiId)
                json.put("user_id", omiUserId)
                json.put("email", email)
                json.put("password", password)
                json.put("gender", gender)
                json.put("zip_code", postalCode)
                json.put("birthday", dateOfBirth)
                json.put("app_version", appVersion ?: "")
                json.put("device_name", deviceName)
                json.put("device_id", deviceIdentity ?: "")
                json.put("device_token", deviceFcm)
                val response = repository.signUp(activity, omiId, omiUserId, json.toString())
                handleResponse(response!!, "signup")
            } catch (e: Exception) {
                _state.value = UiState.Error(e.message)
            }
        }
    }

    fun activateAccount(appId: String, userId: String, code: String) {
        request("activate") { repository.activateSignup(activity, appId, userId, code) }
    }

    fun requestRepublish(appId: String, userId: String) {
        request("republish") { repository.republishSignup(activity, appId, userId) }
    }

    fun verifyCode(appId: String, userId: String, code: String) {
        request("activate") { repository.activateEmail(activity, appId, userId, code) }
    }

    fun resendVerificationCode(appId: String, userId: String) {
        request("republish") { repository.republishEmail(activity, appId, userId) }
    }

    private fun request(result: String, call: () -> String?) {
        launch {
            _state.value = UiState.Loading
            try {
                handleResponse(call()!!, result)
            } catch (e: Exception) {
                _state.value = UiState.Error(e.message)
            }
        }
    }

    private fun handleResponse(response: String, result: String) {
        val json = Json.parseToJsonElement(response).jsonObject
        if (json["success"]?.jsonPrimitive?.intOrNull == 1) {
            val data = json["data"]
            if (result == "signup" && data != null) {
                // 登録したユーザーのIDとアクセストークンを保存する (認証コードの送信に使う)
                val signUpData = Json { ignoreUnknownKeys = true }.decodeFromJsonElement<SignUpData>(data)
                RootActivityImpl.memberInfo.memberId = signUpData.user_id
                AppSettings.getInstance(activity).setUserId(activity.appId, signUpData.user_id)
                signUpData.access_token?.let { AppSettings.getInstance(activity).setAccessToken(activity.appId, it) }
            }
            _state.value = UiState.SuccessWithData(result)
        } else {
            val code = json["code"]?.jsonPrimitive?.intOrNull
            if (code == 403) {
                AppSettings.getInstance(activity).setLoggedIn(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                _state.value = UiState.Error(json["message"]?.jsonPrimitive?.content ?: "")
            }
        }
    }

    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    class SignUpViewModelFactory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SignUpViewModel(activity) as T
        }
    }
}
