/*
 * Carries one question record for kotlinx.serialization and holds data only, with no logic of its
 * own.
 */
package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys match the property names, and options and unit may be null.
 */
@Serializable
@SerialName("jp.gartador.rakuen.omiseapp.data.model.app.Question")
data class Question(
    val category: Int,
    @SerialName("is_required")
    val is_required: Int,
    val options: List<String>?,
    @SerialName("question_id")
    val question_id: Int,
    val title: String,
    val unit: String?
)
