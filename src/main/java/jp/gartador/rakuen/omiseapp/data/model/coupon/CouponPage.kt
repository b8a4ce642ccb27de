package jp.gartador.rakuen.omiseapp.data.model.coupon

/**
 * Holds one page of coupons; -1 in current_page and last_page means no page loaded yet, and total
 * starts at zero.
 */
data class Coupon(
    val page_type: Int,
    var current_page: Int = -1,
    var last_page: Int = -1,
    var total: Int = 0,
    var couponList: MutableList<*>? = null) {
}
