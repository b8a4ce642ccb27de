/*
 * Wraps the single History object that a point history reply carries.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

@Keep
data class PointHistoryResponse(
    val history: History
)
