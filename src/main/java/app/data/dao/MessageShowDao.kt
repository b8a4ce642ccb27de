/*
 * Room DAO for show records keyed by message_id. findByMessageId returns null when no record
 * exists. insertAll uses Room's default ABORT strategy, so a duplicate message_id throws.
 */
package app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import app.data.entity.MessageShow

/**
 * メッセージ表示記録 (MessageShow) のDAO。実装は MessageShowDaoImpl
 */
@Dao
interface MessageShowDao {
    @Insert
    fun insertAll(vararg messageShows: MessageShow)

    @Delete
    fun delete(show: MessageShow)

    @Query("SELECT * FROM MessageShow WHERE message_id == (:messageId)")
    fun findByMessageId(messageId: Int): MessageShow?
}
