/*
 * Holds a validity flag, a point count and two strings; shop_name keeps its snake_case spelling,
 * so it matches its JSON key without a mapping.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DataPointQr(
    @SerializedName("is_valid")
    val isValid: Boolean,
    val point: Int,
    val shop_name: String,
    val timestamp: String
)
