/*
 * Carries one UserPropertyColumn record for kotlinx.serialization and holds data only, with no
 * logic of its own.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each is_required_* field is kept as the Int that was serialized, and the explicit serial names
 * repeat the property names. The timestamps stay nullable strings.
 */
@Serializable
@SerialName("jp.gartador.rakuen.omiseapp.data.model.app.UserPropertyColumn")
    data class UserPropertyColumn(
        @SerialName("app_id")
        val app_id: Int,
        @SerialName("created_at")
        val created_at: String?,
        val id: Int,
        @SerialName("is_required_address")
        val is_required_address: Int,
        @SerialName("is_required_birthday")
        val is_required_birthday: Int,
        @SerialName("is_required_gender")
        val is_required_gender: Int,
        @SerialName("is_required_tel")
        val is_required_tel: Int,
        @SerialName("updated_at")
        val updated_at: String?
    )
