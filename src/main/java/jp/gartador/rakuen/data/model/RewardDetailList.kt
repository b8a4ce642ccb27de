/*
 * Holds the same fields as RewardDetail.
 */
package jp.gartador.rakuen.data.model

data class RewardDetailList(
    val created_at: String,
    val id: Int,
    val is_draft: Int,
    val reward_description: String?,
    val reward_image_id: Int?,
    val reward_title: String?,
    val stamp_rally_event_id: Int,
    val updated_at: String
)
