/*
 * Sends an email-change request and publishes the result as a UiState flow for the screen to
 * observe. updateEmail sets Loading, calls the repository on an IO coroutine, and passes the raw
 * reply to handleResponse. handleResponse turns the reply into Completed, a "403" error that also
 * marks the app as logged out, or a localized failure message. resetState sets the flow back to
 * Idle.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.storage.AppSettings
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.data.repository.ApiRequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class EmailUpdateViewModel(private val activity: RootActivityImpl) : ViewModel() {
    private val repository: ApiRequestRepository = ApiRequestRepository.getInstance()
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    fun updateEmail(appId: String, userId: String, email: String) {
        launch {
            _state.value = UiState.Loading
            try {
                val result = repository.updateEmail(activity, appId, userId, email)
                // If the repository returns null, the !! throws, and the catch below turns that
                // into the same localized error as any other failure.
                handleResponse(result!!)
            } catch (e: Exception) {
                _state.value = UiState.Error(activity.getString(R.string.error_update_email))
            }
        }
    }

    fun resetState() {
        _state.value = UiState.Idle
    }

    private fun handleResponse(response: String) {
        val json = Json.parseToJsonElement(response)
        val success = json.jsonObject["success"]?.jsonPrimitive?.intOrNull
        // Success requires the "success" field to read as the integer 1. A missing field, or any
        // other value, falls through to the error branch.
        if (success == 1) {
            _state.value = UiState.Completed
        } else {
            val code = json.jsonObject["code"]?.jsonPrimitive?.intOrNull
            // On 403 the logged-in flag is cleared for activity.appId, not for the appId argument.
            // The error carries the literal "403" rather than a resource string.
            if (code == 403) {
                AppSettings.getInstance(activity).setLoggedIn(activity.appId, false)
                _state.value = UiState.Error("403")
            } else {
                _state.value = UiState.Error(activity.getString(R.string.error_update_email))
            }
        }
    }

    /**
     * All work runs on Dispatchers.IO inside viewModelScope, so it is cancelled when the ViewModel
     * is cleared. StateFlow values may be set from that thread.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * This factory always builds an EmailUpdateViewModel bound to the given activity, whatever
     * modelClass is requested.
     */
    class ViewModelFactory(private val activity: RootActivityImpl) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return EmailUpdateViewModel(activity) as T
        }
    }
}
