package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

/**
 * Represents the user's point balance.
 */
@Keep
data class DataBalance(
    val point: String,
)
