/*
 * Room DAO for stored in-app messages. It offers inserts, deletes and lookups by id, by a list of
 * triggers or over all rows, plus fetchOne, which adds a trigger priority on top of
 * findByEventTriggers.
 */
package app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import app.data.entity.MessageInfo

/**
 * アプリ内メッセージ (MessageListV2) のDAO。実装は MessageListDaoImpl
 */
@Dao
interface MessageListDao {
    @Delete
    fun delete(messageInfo: MessageInfo)

    @Insert
    fun insert(vararg messageInfo: MessageInfo)

    /**
     * 渡されたトリガーの順に探し、最初に見つかったメッセージを1件返す(なければnull)
     */
    @Transaction
    fun fetchOne(eventTriggers: List<String>): MessageInfo? {
        for (trigger in eventTriggers) {
            // Queries one trigger at a time, so list order is the priority: for [a, b] a match on
            // a wins even if b also matches. Within one trigger the first row returned is taken.
            val found = findByEventTriggers(listOf(trigger))
            if (found.isNotEmpty()) {
                return found[0]
            }
        }
        return null
    }

    @Query("SELECT * FROM MessageListV2 WHERE event_trigger IN (:eventTriggers)")
    fun findByEventTriggers(eventTriggers: List<String>): List<MessageInfo>

    @Query("SELECT * FROM MessageListV2")
    fun getAll(): List<MessageInfo>

    /**
     * id is the primary key, so the list holds zero or one element.
     */
    @Query("SELECT * FROM MessageListV2 WHERE id == (:messageId)")
    fun findById(messageId: Int): List<MessageInfo>
}
