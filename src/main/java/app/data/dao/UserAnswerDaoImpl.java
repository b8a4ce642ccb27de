/*
 * Persists UserAnswer rows, each holding a user_id, an app_id and a nullable answers string,
 * through Room. Rows are matched by user_id, and each operation is wrapped in a Sentry child span
 * when a parent span is active. Write methods run a prebuilt adapter or shared statement inside a
 * transaction that commits only when no exception escapes, tagging the span OK or INTERNAL_ERROR
 * first. countByUserId runs a one-shot count. get returns a Flow whose query is bound once and
 * rerun by Room each time the UserAnswer table changes. insert only supplies the transaction and
 * span around the interface's default implementation, which decides what is written.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import app.data.entity.AnswerEntity;

import kotlinx.coroutines.flow.Flow;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserAnswerDaoImpl implements UserAnswerDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<AnswerEntity> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<AnswerEntity> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<AnswerEntity> updateAdapter;
    /**
     * One compiled DELETE reused across calls; every acquire must be paired with a release, as
     * deleteAll does.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public UserAnswerDaoImpl(RoomDatabase database) {
        this.database = database;
        // INSERT OR IGNORE silently skips a row that conflicts with a table constraint, so an
        // existing row is kept and no exception reaches the caller.
        insertAdapter = new EntityInsertionAdapter<AnswerEntity>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `UserAnswer` (`user_id`,`app_id`,`answers`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerEntity answer) {
                statement.bindLong(1, answer.getUserId());
                statement.bindLong(2, answer.getAppId());
                // A null answers string is stored as SQL NULL; get turns it back into null through
                // its isNull check.
                if (answer.getAnswers() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, answer.getAnswers());
                }
            }
        };
        deleteAdapter = new EntityDeletionOrUpdateAdapter<AnswerEntity>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `UserAnswer` WHERE `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerEntity answer) {
                statement.bindLong(1, answer.getUserId());
            }
        };
        // UPDATE OR ABORT sets every column of the row whose user_id matches. Parameter 4 repeats
        // the same user_id, so this statement never changes user_id itself. A constraint violation
        // throws.
        updateAdapter = new EntityDeletionOrUpdateAdapter<AnswerEntity>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `UserAnswer` SET `user_id` = ?,`app_id` = ?,`answers` = ? WHERE `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnswerEntity answer) {
                statement.bindLong(1, answer.getUserId());
                statement.bindLong(2, answer.getAppId());
                if (answer.getAnswers() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, answer.getAnswers());
                }
                statement.bindLong(4, answer.getUserId());
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "delete from UserAnswer";
            }
        };
    }

    /**
     * Empty because every column binds as a long or a string.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void deleteAll() {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
        } else {
            span = null;
        }
        database.assertNotSuspendingTransaction();
        // Acquired before the transaction begins and handed back in finally, so the shared
        // statement returns to the pool whether the delete succeeds or throws.
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            // Removes every row; an already empty table is not an error.
            statement.executeUpdateDelete();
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
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public void insert(AnswerEntity answer) {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
        } else {
            span = null;
        }
        database.beginTransaction();
        try {
            // インターフェース側の既定実装をトランザクション内で実行する
            UserAnswerDao.DefaultImpls.insert(this, answer);
            // Reached only if the default implementation returned normally; any exception leaves
            // the transaction unmarked, so endTransaction rolls back all of its writes.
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
    public int countByUserId(int userId) {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
        } else {
            span = null;
        }
        // COUNT(*) yields one row; for example, two rows with user_id 7 make it 2.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UserAnswer WHERE user_id = ?", 1);
        statement.bindLong(1, userId);
        database.assertNotSuspendingTransaction();
        int count = 0;
        Cursor cursor = DBUtil.query(database, statement, false, null);
        try {
            try {
                if (cursor.moveToFirst()) {
                    // The count is the only column of the result, so it is read by position 0
                    // instead of by name; count stays 0 if no row comes back.
                    count = cursor.getInt(0);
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
        cursor.close();
        if (span != null) {
            span.finish(SpanStatus.OK);
        }
        statement.release();
        return count;
    }

    @Override
    public void update(AnswerEntity answer) {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
        } else {
            span = null;
        }
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs the UPDATE for answer's user_id; a user_id with no row updates nothing and
            // returns normally.
            updateAdapter.handle(answer);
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

    /**
     * Inserts one entity with INSERT OR IGNORE in its own transaction, so a conflicting row is
     * left as it was.
     */
    @Override
    public void insertAll(AnswerEntity answer) {
        ISpan parentSpan = Sentry.getSpan();
        ISpan span;
        if (parentSpan != null) {
            span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
        } else {
            span = null;
        }
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertAdapter.insert(answer);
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
    public Flow<AnswerEntity> get(int userId) {
        // Acquired and bound once, then reused by every run of the Callable, so userId stays fixed
        // for the life of the returned Flow.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM UserAnswer WHERE user_id = ?", 1);
        statement.bindLong(1, userId);
        // createFlow watches the UserAnswer table and calls call() again after each change,
        // emitting each new result; false means the query is not run inside a transaction.
        return CoroutinesRoom.createFlow(database, false, new String[]{"UserAnswer"}, new Callable<AnswerEntity>() {
            @Override
            public AnswerEntity call() {
                ISpan parentSpan = Sentry.getSpan();
                AnswerEntity result = null;
                ISpan span;
                if (parentSpan != null) {
                    span = parentSpan.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.UserAnswerDao");
                } else {
                    span = null;
                }
                // Each run opens a fresh cursor on the shared query. The cursor is closed on both
                // paths, but the query is not released here, because later runs still need it.
                Cursor cursor = DBUtil.query(database, statement, false, null);
                try {
                    try {
                        int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                        int appIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
                        int answersIndex = CursorUtil.getColumnIndexOrThrow(cursor, "answers");
                        // Maps only the first matching row; with none, the Flow emits null for
                        // that run.
                        if (cursor.moveToFirst()) {
                            int foundUserId = cursor.getInt(userIdIndex);
                            int appId = cursor.getInt(appIdIndex);
                            String answers = !cursor.isNull(answersIndex) ? cursor.getString(answersIndex) : null;
                            result = new AnswerEntity(foundUserId, appId, answers);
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
                    throw e;
                }
                cursor.close();
                if (span != null) {
                    span.finish(SpanStatus.OK);
                }
                return result;
            }

            // The pooled query is returned only when this Callable is garbage-collected, since the
            // Flow may rerun it at any time before then.
            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }
}
