package app.config

import kotlinx.serialization.Serializable

/**
 * 誕生日クーポン設定（api/config の birthday_coupon_setting）
 */
@Serializable
data class BirthdayCouponSetting(
    val id: Int,
    val app_id: Int,
    val is_enabled: Int,
    val coupon_image_file_id: Int?,
    val created_at: String?,
    val updated_at: String?
)
