package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

/**
 * Generic API response wrapper.
 *
 * @param T  Type of the primary [data] payload.
 * @param A  Type of the optional [additional] payload.
 */
@Keep
data class ApiResponse<T, A>(
    val success: Int,
    val code: Int,
    val message: String?,
    val data: T,
    val additional: A,
)
