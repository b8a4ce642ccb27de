/*
 * Room DAO holding one answer row per user. insert chooses between update and insert inside one
 * transaction, so the count and the write see the same table state. get emits again whenever the
 * UserAnswer table changes.
 */
package app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.data.entity.AnswerEntity
import kotlinx.coroutines.flow.Flow

/**
 * フリー質問の回答 (UserAnswer) のDAO。実装は UserAnswerDaoImpl
 */
@Dao
interface UserAnswerDao {
    @Query("delete from UserAnswer")
    fun deleteAll()

    /**
     * 同じユーザーの行があれば更新、なければ追加
     */
    @Transaction
    fun insert(answer: AnswerEntity) {
        if (countByUserId(answer.userId) > 0) {
            update(answer)
        } else {
            insertAll(answer)
        }
    }

    @Query("SELECT COUNT(*) FROM UserAnswer WHERE user_id = :userId")
    fun countByUserId(userId: Int): Int

    @Update
    fun update(answer: AnswerEntity)

    /**
     * With IGNORE, a clash on the user_id key is a silent no-op instead of an error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(answer: AnswerEntity)

    @Query("SELECT * FROM UserAnswer WHERE user_id = :userId")
    fun get(userId: Int): Flow<AnswerEntity?>
}
