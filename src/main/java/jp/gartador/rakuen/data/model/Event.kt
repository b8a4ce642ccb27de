/*
 * Holds one event record whose property names are the snake_case keys themselves, since no
 * @SerializedName is used; is_ fields are Int, the dates, image id and reward detail are nullable,
 * and several reward fields are typed Any, so callers must check their runtime type.
 */
package jp.gartador.rakuen.data.model

data class Event(
    val app_id: Int,
    val complete_message: Any?,
    val created_at: String,
    val description: String,
    val event_end_date: String?,
    val event_start_date: String?,
    val id: Int,
    val image_id: Int?,
    val is_completed: Int,
    val is_daily_reset: Int,
    val is_draft: Int,
    val is_opened: Int,
    val notes: String,
    val reward_detail: RewardDetailList?,
    val reward_gmo_house_pay_points: Any,
    val reward_points: Any,
    val reward_trigger: Int,
    val reward_type: Any,
    val reward_v2coupon_id: Any,
    val title: String,
    val updated_at: String
)
