/*
 * Holds an unread coupon count, zero by default, and a nullable list of coupon IDs.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

data class CouponBadge(
    // 全クーポンの未読数
    var allCouponUnReadCount: Int = 0,
    // 全クーポンIDリスト
    var allCouponIdList: MutableList<String>? = null){
}
