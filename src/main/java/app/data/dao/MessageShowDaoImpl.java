/*
 * Stores and looks up MessageShow rows, each pairing a message_id with a user_message_id, through
 * Room. When a Sentry parent span is active, each call is wrapped in a child span. Writes go
 * through prebuilt adapters inside a transaction that commits only if the adapter call returns
 * normally. The read binds a one-parameter query, maps at most one row, and releases the cursor
 * and pooled query on both success and failure. Each method marks its span OK, or INTERNAL_ERROR
 * with the exception, before finishing it in its cleanup.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import app.data.entity.MessageShow;

import java.util.Collections;
import java.util.List;

//既読管理DB MessageShowDao
public final class MessageShowDaoImpl implements MessageShowDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<MessageShow> insertAdapter;
    /**
     * Matches on message_id alone, so the user_message_id of the entity passed to delete plays no
     * part.
     */
    private final EntityDeletionOrUpdateAdapter<MessageShow> deleteAdapter;

    public MessageShowDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR ABORT makes a row that breaks a table constraint throw. That skips
        // setTransactionSuccessful in insertAll, so endTransaction rolls back every row of that
        // call.
        insertAdapter = new EntityInsertionAdapter<MessageShow>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `MessageShow` (`message_id`,`user_message_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MessageShow show) {
                // Parameter positions 1 and 2 must follow the column order written in createQuery.
                statement.bindLong(1, show.getMessageId());
                statement.bindLong(2, show.getUserMessageId());
            }
        };
        deleteAdapter = new EntityDeletionOrUpdateAdapter<MessageShow>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MessageShow` WHERE `message_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MessageShow show) {
                statement.bindLong(1, show.getMessageId());
            }
        };
    }

    /**
     * Empty because both columns bind as plain longs and need no type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    //既読登録
    @Override
    public void insertAll(MessageShow... messageShows) {
        // A child span is created only when a span is already active on the current Sentry scope;
        // otherwise span stays null and every tracing call below is skipped.
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageShowDao");
        } else {
            span = null;
        }
        // Room's guard against running this blocking method from inside a coroutine-based
        // transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(messageShows);
            // Reached only when insert returned without throwing, so only then does endTransaction
            // commit.
            database.setTransactionSuccessful();
            if (span != null) {
                span.setStatus(SpanStatus.OK);
            }
        } catch (Exception e) {
            if (span != null) {
                span.setStatus(SpanStatus.INTERNAL_ERROR);
                span.setThrowable(e);
            }
            // Rethrown after tagging the span, so the caller still sees the failure and the
            // transaction is left unmarked.
            throw e;
        } finally {
            // Runs on both paths: it commits if setTransactionSuccessful was reached, and rolls
            // back otherwise.
            database.endTransaction();
            if (span != null) {
                span.finish();
            }
        }
    }

    @Override
    public void delete(MessageShow show) {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageShowDao");
        } else {
            span = null;
        }
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Binds message_id and runs the DELETE; a message_id with no row deletes nothing and
            // returns normally.
            deleteAdapter.handle(show);
            database.setTransactionSuccessful();
            if (span != null) {
                span.setStatus(SpanStatus.OK);
            }
        } catch (Exception e) {
            if (span != null) {
                span.setStatus(SpanStatus.INTERNAL_ERROR);
                span.setThrowable(e);
            }
            throw e;
        } finally {
            database.endTransaction();
            if (span != null) {
                span.finish();
            }
        }
    }

    @Override
    public MessageShow findByMessageId(int messageId) {
        ISpan parentSpan = Sentry.getSpan();
        MessageShow result = null;
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageShowDao");
        } else {
            span = null;
        }
        // The pooled query has one bind slot, which messageId fills; 42, for example, gives WHERE
        // message_id == 42.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM MessageShow WHERE message_id == (?)", 1);
        statement.bindLong(1, messageId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            try {
                int messageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "message_id");
                int userMessageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_message_id");
                // Only the first row is read; with no match, result stays null and null is
                // returned.
                if (cursor.moveToFirst()) {
                    int foundMessageId = cursor.getInt(messageIdIndex);
                    int userMessageId = cursor.getInt(userMessageIdIndex);
                    result = new MessageShow(foundMessageId, userMessageId);
                }
            } catch (Exception e) {
                if (span != null) {
                    span.setStatus(SpanStatus.INTERNAL_ERROR);
                    span.setThrowable(e);
                }
                throw e;
            }
        } catch (Throwable e) {
            cursor.close();
            if (span != null) {
                span.finish();
            }
            statement.release();
            throw e;
        }
        // On success the cursor is closed, the span finishes with OK, and the pooled query goes
        // back to Room.
        cursor.close();
        if (span != null) {
            span.finish(SpanStatus.OK);
        }
        statement.release();
        return result;
    }
}
