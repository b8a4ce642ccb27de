/*
 * Checks whether the app's stored login is still valid and publishes the Boolean result through a
 * StateFlow of UiState. verifyToken first checks AppSettings and emits SuccessWithData(false)
 * without any request when the app is not marked as logged in. Otherwise it emits Loading, asks
 * the repository for the auth token on Dispatchers.IO and passes the reply to
 * handleVerifyResponse. Rejections from the server come out as false, while Error appears only
 * when the request, a null reply or the parsing throws.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppSettings

class VerifyViewModel(
    rootActivity: RootActivityImpl
) : ViewModel() {

    /**
     * Later calls use whichever activity this holds, both as the AppSettings context and as the
     * source of appId.
     */
    internal var activity = rootActivity

    private val repository = ApiRequestRepository.getInstance()

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    private fun launchBlock(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * A success reply whose data.result is a boolean, or a string such as "true", gives that
     * value. If result is missing or not a boolean, the app is marked as logged out and false is
     * emitted. A failure reply always gives false, but only a 403 code logs the app out.
     */
    private fun handleVerifyResponse(json: String) {
        val parsed = Json.parseToJsonElement(json)

        val success = parsed.jsonObject["success"]?.jsonPrimitive
        if (success != null && success.int == 1) {
            val data = parsed.jsonObject["data"]
            val token = data?.jsonObject?.get("result")
            val verify : Boolean? = token?.jsonPrimitive?.booleanOrNull
            if (verify != null) {
                _state.value = UiState.SuccessWithData(verify)
            } else {
                AppSettings
                    .getInstance(activity)
                    .setLoggedIn(activity.appId, false)
                _state.value = UiState.SuccessWithData(false)
            }
        } else {
            val code = parsed.jsonObject["code"]?.jsonPrimitive
            if (code != null && code.int == 403) {
                // deactivate when 403 error received
                AppSettings
                    .getInstance(activity)
                    .setLoggedIn(activity.appId, false)
            }
            _state.value = UiState.SuccessWithData(false)
        }
    }

    fun verifyToken(appId: String, userId: String) {
        launchBlock {
            // This check is keyed by activity.appId, not by the appId parameter.
            val isAppActivate = AppSettings
                .getInstance(activity)
                .isLoggedIn(activity.appId)
            if (!isAppActivate) {
                _state.value = UiState.SuccessWithData(false)
                return@launchBlock
            }

            // Loading is set only after the local check passes, so an app that is not logged in
            // goes straight from Idle to false.
            _state.value = UiState.Loading

            try {
                val json = repository
                    .getAuthToken(
                        activity,
                        appId,
                        userId
                    )

                handleVerifyResponse(json!!)

            } catch (e: Exception) {
                _state.value = UiState.Error("Request verify token error!")
            }
        }
    }

    fun resetState() {
        _state.value = UiState.Idle
    }

    class Factory(private val rootActivity: RootActivityImpl) :
        ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return VerifyViewModel(rootActivity) as T
        }
    }
}
