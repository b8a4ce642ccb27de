/*
 * Holds one page of coupons for a page type. Both page numbers start at -1 and total starts at 0.
 */
package jp.gartador.rakuen.omiseapp.data.model.coupon

data class CouponPage(
    val pageType: Int,
    var currentPage: Int = -1,
    var lastPage: Int = -1,
    var total: Int = 0,
    var couponList: MutableList<CouponData?>? = null) {
}
