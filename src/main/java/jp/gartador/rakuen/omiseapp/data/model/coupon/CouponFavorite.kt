/*
 * Carries a user coupon ID, its favorite flag and the item's list position, all nullable.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

data class CouponFavorite(
    // ユーザークーポンID
    var userV2CouponId: Int?,
    // お気に入りステータス
    var isFavorite: Boolean?,
    // アイテムのポジション
    val itemPosition: Int?){
}
