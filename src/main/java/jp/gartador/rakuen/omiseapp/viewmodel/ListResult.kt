/*
 * Result states for list screens. The limited, used, all and favorite lists, plus the use and
 * favorite-change actions, each get a success case carrying untyped data and an error case
 * carrying a message. Idle, Loading and Completed are shared.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

sealed class ListResult {
    object Idle : ListResult()
    object Loading : ListResult()
    data class SuccessLimitedList(val data: Any?) : ListResult()
    data class ErrorLimitedList(val error: String?) : ListResult()
    data class SuccessUsedList(val data: Any?) : ListResult()
    data class ErrorUsedList(val error: String?) : ListResult()
    data class SuccessAllList(val data: Any?) : ListResult()
    data class ErrorAllList(val error: String) : ListResult()
    data class SuccessUsed(val data: Any?) : ListResult()
    data class ErrorUsed(val error: String?) : ListResult()

    data class SuccessChangeFavorite(val data:Any?) : ListResult()
    data class ErrorChangeFavorite(val error:String?) : ListResult()

    /**
     * Time-up has only a success case.
     */
    data class SuccessTimeUp(val data:Any?) : ListResult()

    data class SuccessFavoriteList(val data:Any?) : ListResult()
    data class ErrorFavoriteList(val error:String?) : ListResult()

    object Completed : ListResult()

    object LoadingChangeFavorite : ListResult()


}
