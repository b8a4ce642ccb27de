package app.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * フリー質問の回答 (テーブル UserAnswer): ユーザーごとに回答JSONを1件保持
 */
@Entity(tableName = "UserAnswer")
data class AnswerEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: Int,
    @ColumnInfo(name = "app_id") val appId: Int,
    @ColumnInfo(name = "answers") val answers: String?
)
