/*
 * Room database with three DAOs: message list, message display state and user answers.
 */
package jp.gartador.rakuen.omiseapp.data.database;

import androidx.room.RoomDatabase;

import app.data.dao.MessageListDao;
import app.data.dao.MessageShowDao;
import app.data.dao.UserAnswerDao;

public abstract class OmiseAppDatabase extends RoomDatabase {

    public abstract MessageListDao getMessageListDao();
    public abstract MessageShowDao getMessageShowDao();
    public abstract UserAnswerDao getUserAnswerDao();

}
