/*
 * Wraps a single Int point count as one immutable value.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

@Keep
data class DataPointBirthday(
    val point: Int
)
