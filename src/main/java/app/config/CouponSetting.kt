/*
 * Immutable serializable record of one app's coupon settings.
 */
package app.config

import kotlinx.serialization.Serializable

/**
 * Property names double as serialized keys, so renaming one breaks decoding.
 */
@Serializable
data class CouponSetting(
    val id: Int,
    val app_id: Int,
    val is_v1coupon_used: Int,
    val is_v2coupon_used: Int,
    val v2coupon_barcode_type: String?,
    val is_used_delay_minute: Int?,
    val created_at: String?,
    val updated_at: String?
)
