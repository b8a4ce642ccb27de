/*
 * Holds one user record as plain immutable data, read from and written to a serialized form by
 * kotlinx.serialization, with no behaviour of its own.
 */
package data.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every Int property has no default, so decoding fails when any of them is missing, while each
 * String? property falls back to null. Keys match the snake_case property names exactly. The
 * SerialName string replaces the package-derived name data.model.user.User wherever the serial
 * name is used, such as a polymorphic type discriminator.
 */
@Serializable
@SerialName("com.example.shopapp.data.model.user.User")
data class User(
    val admin_note: String? = null,
    val age: String? = null,
    val apps_id: Int,
    val birthday: String? = null,
    val biz_palette_store_point_auth_token: String? = null,
    val canceled_at: String? = null,
    val combined_app: Int,
    val created: String? = null,
    val device_id: String? = null,
    val device_type: String? = null,
    val earliest_stamp_created: String? = null,
    val earliest_visit: String? = null,
    val gender: String? = null,
    val id: Int,
    val jobs: String? = null,
    val language: String? = null,
    val latest_rankup_date: String? = null,
    val latest_reset_rank_date: String? = null,
    val latest_stamp_created: String? = null,
    val latest_visit: String? = null,
    val manage_note: String? = null,
    val membership_address: String? = null,
    val membership_card_design_changeable: Int,
    val membership_email: String? = null,
    val membership_name: String? = null,
    val membership_tel: String? = null,
    val modified: String? = null,
    val name: String? = null,
    val oid: Int,
    val optional_parameter1: String? = null,
    val optional_parameter2: String? = null,
    val orix_future_pay_card_number: String? = null,
    val push_device_id: String? = null,
    val push_device_id_fcm: String? = null,
    val push_message_badge: Int,
    val push_message_on_flag: Int,
    val rankup_count: Int,
    val sakura_sync_flag: Int,
    val stamp_count: Int,
    val stamp_rank: String? = null,
    val transfer_id: String? = null
)
