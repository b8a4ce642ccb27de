/*
 * Holds one stamp rally spot read from JSON by Gson, which fills each property from the JSON key
 * with the same name, so renaming a property changes which key it reads.
 */
package jp.gartador.rakuen.data.model

import com.google.gson.annotations.SerializedName

/**
 * Two properties read the keys complete_message and reward_points through SerializedName.
 * Properties typed Any take whatever value Gson builds from the JSON, such as a string, a number
 * or a map.
 */
data class Spot(
    val address_building: Any,
    val address_city: String,
    val address_street_number: String,
    @SerializedName("complete_message")
    val complete_message_spot: String?,
    val created_at: String,
    val description: String,
    val id: Int,
    val image_id: Int?,
    val is_draft: Int,
    val is_got: Boolean,
    val is_map_displayed_on_app: Int,
    val is_stamp_published_type_gps: Int,
    val is_stamp_published_type_keyword: Int,
    val is_stamp_published_type_qr: Int,
    val latitude: Double?,
    val longitude: Double?,
    val prefecture_code: Int,
    val qr_hash: String,
    val reward_description: String?,
    val reward_gmo_house_pay_points: Int?,
    val reward_image_id: Int?,
    @SerializedName("reward_points")
    val reward_points_spot: Int?,
    val reward_title: String?,
    val reward_type: Any,
    val reward_v2_coupon: Any,
    val reward_v2coupon_template_id: Any,
    val sort_order: Int?,
    val stamp_image_id: Int,
    val stamp_published_keyword: String,
    val stamp_rally_event_id: Int,
    val stamp_rally_spot_details: List<StampRallySpotDetail>,
    val title: String,
    val updated_at: String,
    val zipcode: String
)
