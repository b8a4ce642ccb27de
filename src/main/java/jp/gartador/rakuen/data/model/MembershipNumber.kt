package jp.gartador.rakuen.data.model

import androidx.annotation.Keep
import r4.c_2

/**
 * Each field maps from a snake_case key through c_2; userId is an Int.
 */
@Keep
data class MembershipNumber(
    @c_2("membership_name")
    val membershipName: String,
    @c_2("shop_name")
    val shopName: String,
    @c_2("user_id")
    val userId: Int,
)
