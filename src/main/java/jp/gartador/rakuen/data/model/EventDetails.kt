/*
 * Carries one event's full record: open and close times, date range, reward settings, the spots it
 * covers and several integer flags.
 */
package jp.gartador.rakuen.data.model

/**
 * Snake_case names carry no SerializedName, so Gson, filling this through EventDetailsResponse,
 * matches each JSON key by name.
 */
data class EventDetails(
    val app_id: Int,
    val close_time: String,
    val complete_message: String?,
    val created_at: String,
    val deleted_at: Any?,
    val description: String?,
    val event_end_date: String,
    val event_start_date: String,
    val id: Int,
    val image_id: Int,
    val is_daily_reset: Int,
    val is_draft: Int,
    val is_opened: Int,
    val notes: String?,
    val open_time: String,
    val reward_detail: RewardDetail?,
    val reward_gmo_house_pay_points: Int?,
    val reward_points: Int?,
    val reward_trigger: Int,
    val reward_type: Int,
    val reward_v2coupon_template_id: Int,
    val spots: List<Spot>,
    val title: String,
    val updated_at: String
)
