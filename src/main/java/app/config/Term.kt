/*
 * Carries one term record for kotlinx.serialization and holds data only.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamps and term text stay nullable raw strings and are not parsed into dates.
 */
@Serializable
@SerialName("jp.gartador.rakuen.omiseapp.data.model.app.Term")
data class Term(
    @SerialName("app_id")
    val app_id: Int,
    @SerialName("created_at")
    val created_at: String?,
    val id: Int,
    @SerialName("term_text")
    val term_text: String?,
    @SerialName("updated_at")
    val updated_at: String?
)
