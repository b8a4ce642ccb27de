package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import r4.c_2

/**
 * Only membershipImageFileId may be missing; nextRankName and paidRequiredForNextRank are typed
 * Any, and the points balance arrives as a String, not a number.
 */
@Keep
class HomePointResponse(
    @c_2("rank_name")
    val rankName: String,
    @c_2("membership_image_file_id")
    val membershipImageFileId: Int? = null,
    @c_2("next_rank_name")
    val nextRankName: Any,
    @c_2("paid_required_for_next_rank")
    val paidRequiredForNextRank: Any,
    @c_2("points_due_by_end_of_month")
    val pointsDueByEndOfMonth: Int,
    @c_2("current_points_balance")
    val currentPoints_Balance: String,
    val membership_numbers: List<MembershipNumber>
)
