/*
 * States one request passes through: idle, loading, completed, or success and error, optionally
 * carrying a tag and data.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

sealed class UiState {
    object Idle : UiState()
    object Loading : UiState()
    data class ErrorWithTagData(val tag: String?, val error: String?, val data: Any?): UiState()
    data class SuccessWithTagData(val tag: String?, val data: Any?): UiState()
    data class Error(val error: String?) : UiState()
    data class SuccessWithData(val data: Any?) : UiState()
    object Completed : UiState()
}
