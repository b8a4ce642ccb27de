package jp.gartador.rakuen.omiseapp.data.model.coupon

/**
 * All fields default to null until a use result sets them.
 */
data class CouponUse(
    // ユーザークーポンID
    var user_v2coupon_id: Int? = null,
    // クーポン利用可能かどうか
    var is_valid: Boolean? = null,
    // クーポン利用日時
    var used_at: String? = null){
}
