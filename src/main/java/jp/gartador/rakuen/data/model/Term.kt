package jp.gartador.rakuen.data.model

/**
 * Timestamps typed as Any, so their runtime type is unknown.
 */
data class Term(
    val app_id: Int,
    val created_at: Any,
    val id: Int,
    val term_text: String,
    val updated_at: Any
)
