/*
 * Carries a member's rank, next-rank data, points and membership numbers, read from JSON keys that
 * SerializedName maps to Kotlin names.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The membership_numbers property has no SerializedName, so its JSON key must match that property
 * name exactly.
 */
@Keep
class HomePointResponse(
    @SerializedName("rank_name")
    val rankName: String,
    @SerializedName("membership_image_file_id")
    val membershipImageFileId: Int? = null,
    @SerializedName("next_rank_name")
    val nextRankName: Any,
    @SerializedName("paid_required_for_next_rank")
    val paidRequiredForNextRank: Any,
    @SerializedName("points_due_by_end_of_month")
    val pointsDueByEndOfMonth: Int,
    @SerializedName("current_points_balance")
    val currentPoints_Balance: String,
    val membership_numbers: List<MembershipNumber>
)
