/*
 * Records whether a user coupon is valid and when it was used. Every field is null by default.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

data class CouponUse(
    // ユーザークーポンID
    var userV2CouponId: Int? = null,
    // クーポン利用可能かどうか
    var isValid: Boolean? = null,
    // クーポン利用日時
    var usedAt: String? = null){
}
