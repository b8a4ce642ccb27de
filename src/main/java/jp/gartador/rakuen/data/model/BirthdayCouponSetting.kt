/*
 * Birthday coupon setting, with is_enabled stored as an Int and timestamps as plain strings.
 */
package jp.gartador.rakuen.data.model

data class BirthdayCouponSetting(
    val app_id: Int,
    val coupon_image_file_id: Int,
    val created_at: String,
    val id: Int,
    val is_enabled: Int,
    val updated_at: String
)
