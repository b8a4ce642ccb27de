package app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * メッセージ表示記録 (テーブル MessageShow): メッセージIDとサーバーの表示記録ID
 */
@Entity(tableName = "MessageShow")
data class MessageShow(
    @PrimaryKey @ColumnInfo(name = "message_id") val messageId: Int,
    @ColumnInfo(name = "user_message_id") val userMessageId: Int
)
