/*
 * Holds one reward record; timestamps are kept as raw, unparsed strings.
 */
package jp.gartador.rakuen.data.model

data class RewardDetail(
    val created_at: String,
    val id: Int,
    val is_draft: Int,
    val reward_description: String,
    val reward_image_id: Int,
    val reward_title: String,
    val stamp_rally_event_id: Int,
    val updated_at: String
)
