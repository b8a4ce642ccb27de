package jp.gartador.rakuen.data.model

// スポット詳細
data class StampRallySpotDetail(
    val created_at: String,
    val description: String,
    val id: Int,
    val stamp_rally_spot_id: Int,
    val title: String,
    val updated_at: String
)
