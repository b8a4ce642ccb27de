/*
 * Holds a destination, an image file id and a point count; only imageFileId is mapped from a
 * differently spelled JSON key.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DataStartupPoint(
        val destination: String,
        @SerializedName("image_file_id")
        val imageFileId: Int,
        val point: Int
)
