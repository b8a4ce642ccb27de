/*
 * Holds one question's title, unit, option strings and its integer id and flags.
 */
package jp.gartador.rakuen.data.model

data class Question(
    val category: Int,
    val is_required: Int,
    val options: List<String>,
    val question_id: Int,
    val title: String,
    val unit: String
)
