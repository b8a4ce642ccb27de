/*
 * Coupon setting with integer delay and v1/v2 coupon values, plus the v2 barcode type as a string.
 */
package jp.gartador.rakuen.data.model

data class CouponSetting(
    val app_id: Int,
    val created_at: String,
    val id: Int,
    val is_used_delay_minute: Int,
    val is_v1coupon_used: Int,
    val is_v2coupon_used: Int,
    val updated_at: String,
    val v2coupon_barcode_type: String
)
