/*
 * Runs the logout flow for a screen. logoutUser calls the repository on the IO dispatcher, and
 * handleResult reads the JSON reply. Each step is published through the state flow as Loading,
 * Completed or Error. The nested factory supplies the activity that the preference and string
 * lookups need.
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
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.storage.AppSettings
import app.storage.PreferenceStore

class AccountViewModel(
    internal var rootActivity: RootActivityImpl
) : ViewModel() {
    private val repository = ApiRequestRepository.getInstance()
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState

    /**
     * Clears the logged-in flag for rootActivity.appId, not for the appId passed to logoutUser.
     */
    private fun clearCredentials() {
        PreferenceStore.getInstance(rootActivity).remove("email")
        PreferenceStore.getInstance(rootActivity).remove("password")
        val prefs = AppSettings.getInstance(rootActivity)
        prefs.setLoggedIn(rootActivity.appId, false)
    }

    fun logoutUser(appId: String, userId: String) {
        launchBlock {
            mutableState.value = UiState.Loading
            try {
                val data = repository.logout(rootActivity, appId, userId)
                // Parsing runs inside this try, so a null reply (thrown at !!), malformed JSON or
                // a non-integer success value all end as the generic logout error.
                handleResult(data!!)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_logout_user))
            }
        }
    }


    /**
     * StateFlow skips values equal to the current one, so a repeated Error("403") is seen again
     * only after this reset.
     */
    fun resetState() {
        mutableState.value = UiState.Idle
    }

    private fun launchBlock(block: suspend () -> Unit) {
        // Work is cancelled with viewModelScope when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    private fun handleResult(result: String) {
        val obj = Json.parseToJsonElement(result)
        val success = obj.jsonObject["success"]?.jsonPrimitive
        // {"success":1} clears credentials and completes. {"success":0,"code":403} only drops the
        // logged-in flag, keeps the stored email and password, and emits the literal "403" instead
        // of the localized message.
        if (success != null && success.int == 1) {
            clearCredentials()
            mutableState.value = UiState.Completed
        } else {
            val code = obj.jsonObject["code"]?.jsonPrimitive
            if (code != null && code.int == 403) {
                AppSettings.getInstance(rootActivity).setLoggedIn(rootActivity.appId, false)
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_logout_user))
            }
        }
    }

    class ViewModelFactory(
        private val rootActivity: RootActivityImpl
    ) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Ignores modelClass and always builds an AccountViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AccountViewModel(
                rootActivity = rootActivity
            ) as T
        }
    }
}
