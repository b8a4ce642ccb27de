/*
 * Logs a user in and turns the server's reply into a UiState that the login screen observes. login
 * builds a JSON body and calls the repository on an IO coroutine. handleLoginResponse then
 * branches on data.reason: 100 stores the full user, the token and the credentials, 110 and 120
 * store only the email, and any other value becomes an error. Several steps share state through
 * RootActivityImpl.memberInfo, AppSettings and PreferenceStore. That is why saveUser must run
 * before registerDeviceToken reads memberInfo.memberId. resetState puts the flow back to Idle.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.storage.AppSettings
import app.storage.PreferenceStore
import data.model.auth.LoginData
import data.model.user.User
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import jp.gartador.rakuen.omiseapp.data.repository.DeviceTokenRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

class LoginViewModel(private val activity: RootActivityImpl) : ViewModel() {
    private val repository: ApiRequestRepository = ApiRequestRepository.getInstance()
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    fun login(appId: String, email: String, password: String, userId: String?) {
        launch {
            _state.value = UiState.Loading
            try {
                val json = JSONObject()
                json.put("email", email)
                json.put("password", password)
                // user_id is sent only when it is non-null and non-empty. Otherwise the key is
                // omitted entirely.
                if (!userId.isNullOrEmpty()) json.put("user_id", userId)
                val response = repository.login(activity, appId, json.toString())
                // Any exception here is caught below and shown as one generic message. That
                // includes a null response or a failed !! inside the handler.
                handleLoginResponse(response!!, appId, email, password)
            } catch (e: Exception) {
                _state.value = UiState.Error("Request login error!")
            }
        }
    }

    fun resetState() {
        _state.value = UiState.Idle
    }

    private fun handleLoginResponse(response: String, appId: String, email: String, password: String) {
        val json = Json.parseToJsonElement(response)
        val success = json.jsonObject["success"]?.jsonPrimitive?.intOrNull
        if (success == 1) {
            val data = json.jsonObject["data"]?.jsonObject
            val authentication = data?.get("authentication")?.jsonPrimitive?.intOrNull
            val reason = data?.get("reason")?.jsonPrimitive?.intOrNull
            // The code acts on reason alone. authentication is only passed through in LoginData,
            // and it must be non-null in every success branch.
            when (reason) {
                null -> {
                    // A successful reply with no integer reason is reported as an error with an
                    // empty message.
                    _state.value = UiState.Error("")
                }
                // For a full login, saveUser sets memberInfo.memberId first. The device-token
                // registration further down depends on that value.
                100 -> {
                    val user = data.get("user")?.jsonObject?.get("user")?.jsonObject
                    val parsedUser = parseUser(user)
                    saveUser(parsedUser)
                    val accessToken = data.get("user")?.jsonObject?.get("access_token")?.jsonPrimitive?.content
                    setAccessToken(accessToken)
                    saveCredentials(email, password)
                    AppSettings.getInstance(activity).setLoggedIn(activity.appId, true)
                    val token = AppSettings.getInstance(activity).deviceTokenFCM
                    if (!token.isNullOrBlank()) {
                        registerDeviceToken(appId, RootActivityImpl.memberInfo.memberId!!, token)
                    }
                    // The id is zero-padded to seven characters, e.g. id 42 becomes "0000042", the
                    // same form saveUser stores.
                    val userId = parsedUser!!.id.toString().padStart(7, '0')
                    _state.value = UiState.SuccessWithData(LoginData(authentication!!, 100, userId, accessToken!!, ""))
                }
                // Here the user fields come straight from data.user, unlike case 100, which reads
                // data.user.user. Neither the user nor the token is saved.
                110 -> {
                    saveEmail(email)
                    val user = data.get("user")?.jsonObject
                    val userId = user?.get("user_id")?.jsonPrimitive?.content
                    val accessToken = user?.get("access_token")?.jsonPrimitive?.content
                    _state.value = UiState.SuccessWithData(LoginData(authentication!!, 110, userId!!, accessToken!!, ""))
                }
                // The device token is registered only if memberInfo already holds a member id from
                // an earlier session. If it does not, an empty user id is returned with the
                // one-time token.
                120 -> {
                    saveEmail(email)
                    val onetimeToken = data.get("onetime_token")?.jsonPrimitive?.content
                    var userId = RootActivityImpl.memberInfo.memberId
                    if (!userId.isNullOrBlank()) {
                        val token = AppSettings.getInstance(activity).deviceTokenFCM
                        if (!token.isNullOrBlank()) {
                            registerDeviceToken(appId, RootActivityImpl.memberInfo.memberId!!, token)
                        }
                    }
                    userId = RootActivityImpl.memberInfo.memberId ?: ""
                    _state.value = UiState.SuccessWithData(LoginData(authentication!!, 120, userId, "", onetimeToken!!))
                }
                else -> {
                    // Any other reason code becomes the error text, e.g. reason 130 gives
                    // Error("130").
                    _state.value = UiState.Error(reason.toString())
                }
            }
        } else {
            // toString keeps JSON formatting, so a string message still has its quotes. If
            // "message" is absent, the !! throws and login reports its generic error.
            val message = json.jsonObject["message"]!!.toString()
            _state.value = UiState.Error(message)
        }
    }

    /**
     * The upload runs synchronously on the caller's IO coroutine, so the login state is set only
     * after it returns.
     */
    private fun registerDeviceToken(appId: String, userId: String, deviceToken: String) {
        val body = JSONObject()
        body.put("app_id", appId)
        body.put("user_id", userId)
        body.put("device_token", deviceToken)
        body.put("platform", "android")
        val result = DeviceTokenRepository.getSharedInstance().uploadDeviceToken(
            activity,
            appId,
            userId,
            body.toString()
        )
        handleStatusResponse(result)
    }

    private fun handleStatusResponse(response: String) {
        // The status is read but not acted upon.
        val success = Json.parseToJsonElement(response).jsonObject["success"]?.jsonPrimitive?.intOrNull
    }

    private fun setAccessToken(accessToken: String?) {
        if (accessToken != null) {
            AppSettings.getInstance(activity).setAccessToken(activity.appId, accessToken)
        }
    }

    private fun saveEmail(email: String) {
        PreferenceStore.getInstance(activity).put("email", email)
    }

    private fun saveCredentials(email: String, password: String) {
        PreferenceStore.getInstance(activity).put("email", email)
        PreferenceStore.getInstance(activity).put("password", password)
    }

    /**
     * The member id and transfer code are written both to the in-memory memberInfo and to
     * AppSettings under activity.appId. A null user changes nothing.
     */
    private fun saveUser(user: User?) {
        if (user != null) {
            val memberId = user.id.toString().padStart(7, '0')
            RootActivityImpl.memberInfo.memberId = memberId
            RootActivityImpl.memberInfo.transferCode = user.transfer_id
            AppSettings.getInstance(activity).setUserId(
                activity.appId,
                memberId
            )
            AppSettings.getInstance(activity).setTransferCode(
                activity.appId,
                user.transfer_id
            )
        }
    }

    private fun parseUser(element: JsonObject?): User? {
        if (element == null) return null
        // The parser ignores unknown keys, so extra server fields do not stop decoding.
        val parser = Json { ignoreUnknownKeys = true }
        return parser.decodeFromJsonElement<User>(element).also {
            // The decoded user is also pushed to the activity's omiseViewModel before it is
            // returned.
            activity.omiseViewModel.setUser(it)
        }
    }

    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * This factory always returns a LoginViewModel bound to the given activity, whatever
     * modelClass is requested.
     */
    class ViewModelFactory(private val activity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LoginViewModel(activity) as T
        }
    }
}
