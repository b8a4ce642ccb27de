package app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * アプリ内メッセージ (テーブル MessageListV2)
 * 列の並びと型は OmiseAppDatabase_Impl の作成文・検証と一致させること
 */
@Entity(tableName = "MessageListV2")
data class MessageInfo(
    @PrimaryKey @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "app_id") val appId: Int,
    @ColumnInfo(name = "pattern") val pattern: Int?,
    @ColumnInfo(name = "image_id") val imageId: Int?,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "body") val body: String?,
    @ColumnInfo(name = "button1_text") val button1Text: String?,
    @ColumnInfo(name = "button1_background_color") val button1BackgroundColor: String?,
    @ColumnInfo(name = "button1_text_color") val button1TextColor: String?,
    @ColumnInfo(name = "button1_destination_type") val button1DestinationType: String?,
    @ColumnInfo(name = "button1_destination_content_type") val button1DestinationContentType: Int?,
    @ColumnInfo(name = "button1_destination_coupon_id") val button1DestinationCouponId: Int?,
    @ColumnInfo(name = "button1_destination_v2coupon_id") val button1DestinationV2CouponId: Int?,
    @ColumnInfo(name = "button1_destination_news_id") val button1DestinationNewsId: Int?,
    @ColumnInfo(name = "button1_destination_url") val button1DestinationUrl: String?,
    @ColumnInfo(name = "button2_text") val button2Text: String?,
    @ColumnInfo(name = "button2_background_color") val button2BackgroundColor: String?,
    @ColumnInfo(name = "button2_text_color") val button2TextColor: String?,
    @ColumnInfo(name = "button2_destination_type") val button2DestinationType: String?,
    @ColumnInfo(name = "button2_destination_content_type") val button2DestinationContentType: Int?,
    @ColumnInfo(name = "button2_destination_coupon_id") val button2DestinationCouponId: Int?,
    @ColumnInfo(name = "button2_destination_v2coupon_id") val button2DestinationV2CouponId: Int?,
    @ColumnInfo(name = "button2_destination_news_id") val button2DestinationNewsId: Int?,
    @ColumnInfo(name = "button2_destination_url") val button2DestinationUrl: String?,
    @ColumnInfo(name = "event_trigger") val eventTrigger: Int?,
    @ColumnInfo(name = "updated_at") val updatedAt: String?,
    @ColumnInfo(name = "is_one_time_display") val isOneTimeDisplay: Int?,
    @ColumnInfo(name = "display_total_time") val displayTotalTime: Int?,
    @ColumnInfo(name = "display_daily_time") val displayDailyTime: Int?
)
