/*
 * Serializable user profile record holding name, kana reading, address, contact and membership
 * fields.
 */
package data.model.user

import kotlinx.serialization.Serializable

/**
 * Only gender, id and user_id have no defaults, so decoding fails when any of them is missing,
 * while every other field becomes null if absent.
 */
@Serializable
data class UserProfile(
    val address_building: String? = null,
    val address_city: String? = null,
    val address_street: String? = null,
    val birthday: String? = null,
    val created_at: String? = null,
    val first_name: String? = null,
    val first_name_kana: String? = null,
    val free_date: String? = null,
    val free_text: String? = null,
    val gender: Int,
    val id: Int,
    val last_name: String? = null,
    val last_name_kana: String? = null,
    val membership_id: String? = null,
    val prefecture_code: Int? = null,
    val tel: String? = null,
    val updated_at: String? = null,
    val user_id: Int,
    val zip_code: String? = null,
)
