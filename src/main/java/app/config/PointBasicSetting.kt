/*
 * Serializable record of an app's point settings.
 */
package app.config

import kotlinx.serialization.Serializable

/**
 * Timestamps are non-null here, so a null value fails decoding.
 */
@Serializable
data class PointBasicSetting(
    val app_id: Int,
    val created_at: String,
    val id: Int,
    val is_campaign_enabled: Int,
    val is_login_required: Int,
    val is_rankup_enabled: Int,
    val point_expiry_term: Int?,
    val point_rate: Float,
    val updated_at: String
)
