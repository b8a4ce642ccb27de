/*
 * Holds two Boolean flags, each filled from a snake_case JSON key mapped by @SerializedName.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DataPointStartup(
    @SerializedName("is_birthday_point")
    val isBirthdayPoint: Boolean,
    @SerializedName("is_startup_point")
    val isStartupPoint: Boolean
)
