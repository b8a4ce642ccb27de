/*
 * Holds one app's point settings; the fields named is_ carry Int values rather than Booleans.
 */
package jp.gartador.rakuen.data.model

data class PointBasicSetting(
    val app_id: Int,
    val created_at: String,
    val id: Int,
    val is_campaign_enabled: Int,
    val is_login_required: Int,
    val is_rankup_enabled: Int,
    val point_expiry_term: Int,
    val point_rate: Int,
    val updated_at: String
)
