package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Each field maps from a snake_case key through SerializedName; userId is an Int.
 */
@Keep
data class MembershipNumber(
    @SerializedName("membership_name")
    val membershipName: String,
    @SerializedName("shop_name")
    val shopName: String,
    @SerializedName("user_id")
    val userId: Int,
)
