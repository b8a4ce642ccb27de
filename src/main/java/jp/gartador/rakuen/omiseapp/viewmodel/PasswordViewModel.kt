/*
 * Sends password update and reset requests through the shared ApiRequestRepository on the IO
 * dispatcher and reports progress through a single StateFlow of UiState. Each public call sets
 * Loading, waits for the repository's string response, parses it as a JSON object and ends in
 * Completed or Error. A successful change on either update path stores the new password in
 * PreferenceStore under "password", which getSavedPassword reads back. A failure code of 403 marks
 * the app as logged out in AppSettings and emits Error("403"), so the caller can tell it apart
 * from a localized failure message. Calling reset returns the state to Idle.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.storage.AppSettings
import app.storage.PreferenceStore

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

/**
 * パスワード更新・再設定用のViewModel。
 * |ApiRequestRepository.updatePasswordReset| と
 * |ApiRequestRepository.updatePassword|（accessToken） の両経路、および
 * |ApiRequestRepository.publishPasswordReset| を扱う。
 */
class PasswordViewModel(
    private val rootActivity: RootActivityImpl
) : ViewModel() {
    /**
     * The same repository instance from getInstance serves all three request paths.
     */
    private val repository = ApiRequestRepository.getInstance()

    /**
     * Starts as Idle; only this view model writes it, and those writes happen from coroutines on
     * the IO dispatcher.
     */
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = mutableState

    private fun parseUpdatePasswordResponse(response: String, newPassword: String) {
        val responseJson = Json.parseToJsonElement(response).jsonObject
        // Success requires "success" to be the integer 1, so {"success":1} gives Completed. A
        // missing key gives null and takes the failure path. A value that is not an integer makes
        // int throw, and the caller's catch turns that into the generic error.
        val success = responseJson["success"]?.jsonPrimitive?.int == 1

        if (success) {
            savePassword(newPassword)
            mutableState.value = UiState.Completed
        } else {
            // Checked only on failure, so {"success":0,"code":403} logs the user out, while
            // {"success":0} or any other code gives the localized message.
            val errorCode = responseJson["code"]?.jsonPrimitive?.int
            if (errorCode == 403) {
                // 403エラー時はパスワードを保存せずに403のステータスを戻す
                AppSettings.getInstance(rootActivity).setLoggedIn(rootActivity.appId, false)
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    /**
     * Has no password to store, so success only moves the state to Completed.
     */
    private fun parseResetPasswordResponse(response: String) {
        val responseJson = Json.parseToJsonElement(response).jsonObject
        val success = responseJson["success"]?.jsonPrimitive?.int == 1

        if (success) {
            mutableState.value = UiState.Completed
        } else {
            val errorCode = responseJson["code"]?.jsonPrimitive?.int
            if (errorCode == 403) {
                AppSettings.getInstance(rootActivity).setLoggedIn(rootActivity.appId, false)
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_reset_password))
            }
        }
    }

    /**
     * Follows the same success and 403 rules as the reset-token update, but is used for the
     * accessToken path.
     */
    private fun parseAccessTokenUpdateResponse(response: String, newPassword: String) {
        val responseJson = Json.parseToJsonElement(response).jsonObject
        val success = responseJson["success"]?.jsonPrimitive?.int == 1

        if (success) {
            savePassword(newPassword)
            mutableState.value = UiState.Completed
        } else {
            val errorCode = responseJson["code"]?.jsonPrimitive?.int
            if (errorCode == 403) {
                AppSettings.getInstance(rootActivity).setLoggedIn(rootActivity.appId, false)
                mutableState.value = UiState.Error("403")
            } else {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    /**
     * Overwrites any value already saved under the same "password" key.
     */
    private fun savePassword(newPassword: String) {
        val pref = PreferenceStore.getInstance(rootActivity)
        pref.put("password", newPassword)
    }

    fun getSavedPassword(): String = PreferenceStore.getInstance(rootActivity).get("password")

    fun updatePassword(
        appId: String,
        userId: String,
        password: String,
        parameterJson: String
    ) {
        // Loading is set inside the coroutine, so state changes only after the launch is
        // scheduled.
        launchBlock {
            mutableState.value = UiState.Loading
            try {
                val response = repository.updatePasswordReset(
                    appContext = rootActivity,
                    appId = appId,
                    userId = userId,
                    parameterJson = parameterJson
                )
                // A null response throws at !!, and a parse failure also throws; both end in the
                // catch below with the generic update error.
                parseUpdatePasswordResponse(response!!, password)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    fun resetPassword(
        appId: String,
        userId: String,
        parameterJson: String
    ) {
        launchBlock {
            mutableState.value = UiState.Loading
            try {
                val response = repository.publishPasswordReset(
                    appContext = rootActivity,
                    appId = appId,
                    userId = userId,
                    parameterJson = parameterJson
                )
                parseResetPasswordResponse(response!!)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_reset_password))
            }
        }
    }

    /**
     * accessToken goes only to the repository; password is used only to save it locally after
     * success.
     */
    fun updatePasswordWithToken(
        appId: String,
        userId: String,
        accessToken: String,
        password: String,
        parameterJson: String
    ) {
        launchBlock {
            mutableState.value = UiState.Loading
            try {
                val response = repository.updatePassword(
                    appContext = rootActivity,
                    appId = appId,
                    userId = userId,
                    accessToken = accessToken,
                    parameterJson = parameterJson
                )
                parseAccessTokenUpdateResponse(response!!, password)
            } catch (e: Exception) {
                mutableState.value = UiState.Error(rootActivity.getString(R.string.error_update_password))
            }
        }
    }

    /**
     * Lets the UI clear a consumed Completed or Error before starting another request.
     */
    fun reset() {
        mutableState.value = UiState.Idle
    }

    private fun launchBlock(block: suspend () -> Unit) {
        // Every block runs in viewModelScope, so pending requests are cancelled when the view
        // model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * Ignores modelClass and always builds a PasswordViewModel for the given activity; the cast is
     * unchecked, so a request for another class is not rejected here.
     */
    class ViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PasswordViewModel(rootActivity) as T
        }
    }
}
