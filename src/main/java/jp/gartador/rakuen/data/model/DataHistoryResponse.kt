package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Paginated history response.
 *
 * @param L  Type of [links].
 */
@Keep
data class DataHistoryResponse<L>(
    @SerializedName("first_page_url") val firstPageUrl: String,
    val from: Int,
    @SerializedName("last_page") val lastPage: Int,
    @SerializedName("last_page_url") val lastPageUrl: String,
    val links: L,
    @SerializedName("next_page_url") val nextPageUrl: String,
    val path: String,
    @SerializedName("per_page") val perPage: Int,
    @SerializedName("prev_page_url") val prevPageUrl: String?,
    val to: Int,
    val total: Int,
)
