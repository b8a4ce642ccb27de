/*
 * Holds is_completed and is_got from a stamp reply as nullable Ints.
 */
package jp.gartador.rakuen.data.model

data class PublishStampedResponse(
    val is_completed: Int?,
    val is_got: Int?
)
