/*
 * Stores and loads MessageInfo records in the MessageListV2 table through Room, and wraps every
 * data method in an optional Sentry child span. The constructor builds three statement adapters,
 * for insert, delete-by-id and update-by-id, whose SQL and bind order map the 29 entity fields to
 * numbered placeholders. Insert and delete run their adapter inside a database transaction that
 * commits only when no exception escapes. The three list queries share one path: build a pooled
 * RoomSQLiteQuery, run it on the shared RoomDatabase, resolve column indexes by name, turn each
 * cursor row into a MessageInfo, then close the cursor, finish the span and release the query.
 * fetchOne instead runs the interface's default logic inside a transaction on this same DAO.
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.entity.MessageInfo;

/**
 * Implements MessageListDao on top of one RoomDatabase. The class keeps no mutable state of its
 * own: all four fields are final and set once in the constructor, so everything a call changes
 * lives in the database, not in this object.
 */
public final class MessageListDaoImpl implements MessageListDao {
    /**
     * Database that owns the connection. Every data method either opens a transaction on it or
     * runs a query through it, and each adapter below is created against this same instance.
     */
    private final RoomDatabase __db;

    /**
     * Holds the INSERT OR ABORT statement and its 29-field binder. insert() hands it the whole
     * entity array, and it binds and executes one row per element.
     */
    private final EntityInsertionAdapter<MessageInfo> __insertionAdapterOfMessageInfo;

    /**
     * Deletes one row per entity, matched on id alone. The other fields of the passed object play
     * no part in choosing which row is removed.
     */
    private final EntityDeletionOrUpdateAdapter<MessageInfo> __deletionAdapterOfMessageInfo;

    /**
     * Rewrites every column of the row whose id equals the entity's id. It uses the same
     * 29-position binding as the insert adapter, plus one extra position for the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<MessageInfo> __updateAdapterOfMessageInfo;

    /**
     * Only stores the database and creates the three adapters. Room adapters build their SQL when
     * a statement is first acquired, so an error in a query string surfaces on the first insert,
     * delete or update, not here.
     */
    public MessageListDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessageInfo = new EntityInsertionAdapter<MessageInfo>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a row that breaks a table constraint makes SQLite undo that
                // statement and Room throw. The exception unwinds insert() before
                // setTransactionSuccessful, so the whole batch rolls back. Example: inserting
                // three entities where the second conflicts leaves the table as it was, not with
                // one new row. The order of this column list defines placeholder positions 1 to 29
                // used by bind().
                return "INSERT OR ABORT INTO `MessageListV2` (`id`,`app_id`,`pattern`,`image_id`,`title`,`body`,`button1_text`,`button1_background_color`,`button1_text_color`,`button1_destination_type`,`button1_destination_content_type`,`button1_destination_coupon_id`,`button1_destination_v2coupon_id`,`button1_destination_news_id`,`button1_destination_url`,`button2_text`,`button2_background_color`,`button2_text_color`,`button2_destination_type`,`button2_destination_content_type`,`button2_destination_coupon_id`,`button2_destination_v2coupon_id`,`button2_destination_news_id`,`button2_destination_url`,`event_trigger`,`updated_at`,`is_one_time_display`,`display_total_time`,`display_daily_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                             MessageInfo entity) {
                // Positions 1 and 2 (id and app_id) are bound directly with no null branch, unlike
                // every later field. The query methods read them back as plain int values.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getAppId());
                // From here on, each nullable field has the same shape: bindNull when the getter
                // returns null, otherwise bind the value. A missing field is therefore stored as
                // SQL NULL rather than as 0 or an empty string, and the query methods undo this
                // with isNull checks.
                if (entity.getPattern() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, entity.getPattern());
                }
                if (entity.getImageId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getImageId());
                }
                // Text fields go through bindString. An empty string is stored as an empty string
                // and stays distinct from NULL when read back.
                if (entity.getTitle() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getTitle());
                }
                if (entity.getBody() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getBody());
                }
                if (entity.getButton1Text() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getButton1Text());
                }
                if (entity.getButton1BackgroundColor() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getButton1BackgroundColor());
                }
                if (entity.getButton1TextColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getButton1TextColor());
                }
                if (entity.getButton1DestinationType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getButton1DestinationType());
                }
                // Integer-valued fields are unboxed and widened to long for bindLong. The readers
                // use getInt, so a stored value must fit in 32 bits to round-trip unchanged.
                if (entity.getButton1DestinationContentType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, entity.getButton1DestinationContentType());
                }
                if (entity.getButton1DestinationCouponId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, entity.getButton1DestinationCouponId());
                }
                if (entity.getButton1DestinationV2CouponId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, entity.getButton1DestinationV2CouponId());
                }
                if (entity.getButton1DestinationNewsId() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getButton1DestinationNewsId());
                }
                // URLs are stored as plain text exactly as given; nothing here validates or
                // encodes them.
                if (entity.getButton1DestinationUrl() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getButton1DestinationUrl());
                }
                // The button2 block repeats the button1 layout at positions 16 to 24, so each
                // button2 field sits nine positions after its button1 twin. Example: button1_text
                // is at 7 and button2_text at 16; button1_destination_url is at 15 and
                // button2_destination_url at 24.
                if (entity.getButton2Text() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getButton2Text());
                }
                if (entity.getButton2BackgroundColor() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getButton2BackgroundColor());
                }
                if (entity.getButton2TextColor() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.getButton2TextColor());
                }
                if (entity.getButton2DestinationType() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.getButton2DestinationType());
                }
                if (entity.getButton2DestinationContentType() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, entity.getButton2DestinationContentType());
                }
                if (entity.getButton2DestinationCouponId() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, entity.getButton2DestinationCouponId());
                }
                if (entity.getButton2DestinationV2CouponId() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, entity.getButton2DestinationV2CouponId());
                }
                if (entity.getButton2DestinationNewsId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getButton2DestinationNewsId());
                }
                if (entity.getButton2DestinationUrl() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, entity.getButton2DestinationUrl());
                }
                // event_trigger is the column findByEventTriggers filters on. A NULL written here
                // means the row can never be selected by that query, because an SQL IN test is
                // never true for NULL.
                if (entity.getEventTrigger() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getEventTrigger());
                }
                // updated_at is stored as whatever string the entity carries. Nothing here parses
                // or normalises it, so readers get exactly the format that was written.
                if (entity.getUpdatedAt() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, entity.getUpdatedAt());
                }
                // The flag is a nullable Integer stored as a number, so NULL stays distinct from 0
                // after a round trip through the table.
                if (entity.isOneTimeDisplay() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, entity.isOneTimeDisplay());
                }
                // display_total_time and display_daily_time close the row at positions 28 and 29.
                // Both are nullable Integers stored as numbers.
                if (entity.getDisplayTotalTime() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, entity.getDisplayTotalTime());
                }
                // Position 29 is the last placeholder in createQuery(). Adding a column means
                // extending the column list, the VALUES list and this bind sequence together, plus
                // the update adapter's SET list and all three cursor mappings.
                if (entity.getDisplayDailyTime() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindLong(29, entity.getDisplayDailyTime());
                }
            }
        };
        // Delete adapter with a single placeholder, bound from the entity id in bind() below.
        this.__deletionAdapterOfMessageInfo = new EntityDeletionOrUpdateAdapter<MessageInfo>(__db) {
            @Override
            public String createQuery() {
                // Matching on id means that deleting an entity whose id has no row is not an
                // error; the statement simply affects zero rows.
                return "DELETE FROM `MessageListV2` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                             MessageInfo entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        // Update adapter for whole-row writes keyed by id.
        this.__updateAdapterOfMessageInfo = new EntityDeletionOrUpdateAdapter<MessageInfo>(__db) {
            @Override
            public String createQuery() {
                // SET also assigns id, from the same entity value that fills the WHERE
                // placeholder, so the id itself never changes. OR ABORT makes a constraint
                // violation undo this statement and throw. If no row has that id, the statement
                // affects zero rows and raises nothing.
                return "UPDATE OR ABORT `MessageListV2` SET `id` = ?,`app_id` = ?,`pattern` = ?,`image_id` = ?,`title` = ?,`body` = ?,`button1_text` = ?,`button1_background_color` = ?,`button1_text_color` = ?,`button1_destination_type` = ?,`button1_destination_content_type` = ?,`button1_destination_coupon_id` = ?,`button1_destination_v2coupon_id` = ?,`button1_destination_news_id` = ?,`button1_destination_url` = ?,`button2_text` = ?,`button2_background_color` = ?,`button2_text_color` = ?,`button2_destination_type` = ?,`button2_destination_content_type` = ?,`button2_destination_coupon_id` = ?,`button2_destination_v2coupon_id` = ?,`button2_destination_news_id` = ?,`button2_destination_url` = ?,`event_trigger` = ?,`updated_at` = ?,`is_one_time_display` = ?,`display_total_time` = ?,`display_daily_time` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement,
                             MessageInfo entity) {
                // Positions 1 to 29 repeat the insert adapter's binding exactly, so both must
                // change together when a field is added or reordered.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getAppId());
                // Nullable fields follow the same null-to-NULL rule as on insert. Because every
                // column is rewritten, a null field in the entity erases whatever value the row
                // held before.
                if (entity.getPattern() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, entity.getPattern());
                }
                if (entity.getImageId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, entity.getImageId());
                }
                if (entity.getTitle() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getTitle());
                }
                if (entity.getBody() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getBody());
                }
                if (entity.getButton1Text() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getButton1Text());
                }
                if (entity.getButton1BackgroundColor() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getButton1BackgroundColor());
                }
                if (entity.getButton1TextColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getButton1TextColor());
                }
                if (entity.getButton1DestinationType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getButton1DestinationType());
                }
                if (entity.getButton1DestinationContentType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, entity.getButton1DestinationContentType());
                }
                if (entity.getButton1DestinationCouponId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindLong(12, entity.getButton1DestinationCouponId());
                }
                if (entity.getButton1DestinationV2CouponId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindLong(13, entity.getButton1DestinationV2CouponId());
                }
                if (entity.getButton1DestinationNewsId() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindLong(14, entity.getButton1DestinationNewsId());
                }
                if (entity.getButton1DestinationUrl() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, entity.getButton1DestinationUrl());
                }
                if (entity.getButton2Text() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.getButton2Text());
                }
                if (entity.getButton2BackgroundColor() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.getButton2BackgroundColor());
                }
                if (entity.getButton2TextColor() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.getButton2TextColor());
                }
                if (entity.getButton2DestinationType() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.getButton2DestinationType());
                }
                if (entity.getButton2DestinationContentType() == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindLong(20, entity.getButton2DestinationContentType());
                }
                if (entity.getButton2DestinationCouponId() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindLong(21, entity.getButton2DestinationCouponId());
                }
                if (entity.getButton2DestinationV2CouponId() == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindLong(22, entity.getButton2DestinationV2CouponId());
                }
                if (entity.getButton2DestinationNewsId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getButton2DestinationNewsId());
                }
                if (entity.getButton2DestinationUrl() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, entity.getButton2DestinationUrl());
                }
                if (entity.getEventTrigger() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getEventTrigger());
                }
                if (entity.getUpdatedAt() == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, entity.getUpdatedAt());
                }
                if (entity.isOneTimeDisplay() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindLong(27, entity.isOneTimeDisplay());
                }
                if (entity.getDisplayTotalTime() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindLong(28, entity.getDisplayTotalTime());
                }
                if (entity.getDisplayDailyTime() == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindLong(29, entity.getDisplayDailyTime());
                }
                // Position 30 is the WHERE id = ? placeholder. It reuses getId(), the same value
                // written to position 1. Example: an entity with id 7 yields SET id = 7, … WHERE
                // id = 7.
                statement.bindLong(30, entity.getId());
            }
        };
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        // Collections.emptyList() returns an immutable shared instance, so callers cannot add
        // entries to the returned list.
        return Collections.emptyList();
    }

    /**
     * Removes the row matching the entity's id inside its own transaction. If the caller already
     * holds a transaction on this thread, Room nests this one, and the outer transaction decides
     * the final commit.
     */
    @Override
    public void delete(MessageInfo vararg) {
        // Reads the span Sentry currently has active. It is null when no span is active, and then
        // every span call below is skipped through the null checks.
        final var _sentryTxCallback = Sentry.getSpan();
        // Opens a child span with operation "db" and a fixed description, so database time appears
        // under the caller's span. The span stays open until the finally block.
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        // This Room check throws when the thread carries a suspending-transaction context but the
        // database is not in a transaction here. It stops blocking calls from slipping past a
        // coroutine transaction that is running elsewhere.
        __db.assertNotSuspendingTransaction();
        // The transaction starts before any statement runs, so the delete and its commit or
        // rollback form one unit.
        __db.beginTransaction();
        try {
            // handle binds the id, executes the DELETE and returns the number of affected rows,
            // which this void method discards.
            __deletionAdapterOfMessageInfo.handle(vararg);
            // Marks the transaction for commit. It is reached only if handle returned normally, so
            // any exception leaves the transaction unmarked and endTransaction rolls it back.
            __db.setTransactionSuccessful();
            if (_sentrySpanCallback != null) _sentrySpanCallback.setStatus(SpanStatus.OK);
        } catch (Exception e) {
            // Records the failure on the span before rethrowing, so the trace shows INTERNAL_ERROR
            // with the exception attached.
            if (_sentrySpanCallback != null) {
                _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                _sentrySpanCallback.setThrowable(e);
            }
            // Rethrowing a caught Exception compiles without a throws clause because the try body
            // throws only unchecked exceptions. Errors are not Exceptions, so they bypass this
            // catch and reach the finally block with no span status set.
            throw e;
        } finally {
            // Commits if setTransactionSuccessful ran, otherwise rolls back. Running it in finally
            // closes the transaction on success, on an exception and on an Error alike.
            __db.endTransaction();
            // Finished after endTransaction, so the span's duration includes the commit or
            // rollback.
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
        }
    }

    /**
     * Inserts all given entities in one transaction: either every row lands or, if any insert
     * throws, none do. An empty array opens and commits a transaction without executing any
     * statement.
     */
    @Override
    public void insert(MessageInfo... entity) {
        final var _sentryTxCallback = Sentry.getSpan();
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The adapter loops over the array, binding and executing its prepared INSERT once per
            // entity, in array order.
            __insertionAdapterOfMessageInfo.insert(entity);
            // Reached only after every row in the array was inserted.
            __db.setTransactionSuccessful();
            if (_sentrySpanCallback != null) _sentrySpanCallback.setStatus(SpanStatus.OK);
        } catch (Exception e) {
            if (_sentrySpanCallback != null) {
                _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                _sentrySpanCallback.setThrowable(e);
            }
            throw e;
        } finally {
            // As in delete, endTransaction commits or rolls back the entire batch before the span
            // is closed.
            __db.endTransaction();
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
        }
    }

    /**
     * Opens a transaction and runs the interface's shared fetchOne logic with this DAO as
     * receiver. Any DAO calls that logic makes on this thread therefore run inside this one
     * transaction, and their writes are committed or rolled back together.
     */
    @Override
    public MessageInfo fetchOne(List<String> eventTriggers) {
        final var _sentryTxCallback = Sentry.getSpan();
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        __db.beginTransaction();
        try {
            // Runs the interface's default implementation inside a transaction.
            final MessageInfo _result = MessageListDao.DefaultImpls.fetchOne(MessageListDaoImpl.this, eventTriggers);
            // Marks the transaction for commit only after the delegated call returns. If that call
            // throws, the catch records the error and endTransaction rolls back anything it wrote.
            __db.setTransactionSuccessful();
            if (_sentrySpanCallback != null) _sentrySpanCallback.setStatus(SpanStatus.OK);
            // Returning from inside try still runs the finally block, so the transaction ends and
            // the span finishes before the caller receives the result.
            return _result;
        } catch (Exception e) {
            if (_sentrySpanCallback != null) {
                _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                _sentrySpanCallback.setThrowable(e);
            }
            throw e;
        } finally {
            __db.endTransaction();
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
        }
    }

    /**
     * Returns every row whose event_trigger equals one of the given values, in no guaranteed order
     * and without a transaction. The SQL text depends on the list size, so the query is built
     * fresh on each call.
     */
    @Override
    public List<MessageInfo> findByEventTriggers(List<String> eventTriggers) {
        final var _sentryTxCallback = Sentry.getSpan();
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        // Example: for a list of three values the builder yields SELECT * FROM MessageListV2 WHERE
        // event_trigger IN (?,?,?), with one placeholder per element in list order.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM MessageListV2 WHERE event_trigger IN (");
        // The list must not be null, since its size is read here before anything else. An empty
        // list writes no placeholders and the SQL ends in IN (), which SQLite accepts and which
        // matches no rows.
        final int _inputSize = eventTriggers.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Zero fixed arguments plus one per list element, matching the placeholder count so that
        // every ? gets a binding.
        final int _argCount = 0 + _inputSize;
        // acquire takes a query object from Room's shared pool, sized for this many arguments.
        // Once the cursor is finished, the object must be handed back with release(), which both
        // the success path and the failure path below do.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds elements to positions 1 to n in iteration order. A null element is bound as NULL;
        // since event_trigger IN (NULL) is never true, that element matches no row. A repeated
        // value does not repeat rows in the result.
        for (String _item : eventTriggers) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        // Same suspending-transaction guard as in delete, checked right before the query runs.
        __db.assertNotSuspendingTransaction();
        // Runs the query outside any explicit transaction. false means the cursor is used directly
        // rather than copied into memory first, and null means no cancellation signal is attached.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<MessageInfo> _result;
        try {
            try {
                // Column positions are looked up by name once, before the loop, so the mapping
                // does not depend on the column order SELECT * returns. A missing column throws
                // IllegalArgumentException, which the catch below records on the span.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
                final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
                final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                final int _cursorIndexOfButton1Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text");
                final int _cursorIndexOfButton1BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_background_color");
                final int _cursorIndexOfButton1TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text_color");
                final int _cursorIndexOfButton1DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_type");
                final int _cursorIndexOfButton1DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_content_type");
                final int _cursorIndexOfButton1DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_coupon_id");
                final int _cursorIndexOfButton1DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_v2coupon_id");
                final int _cursorIndexOfButton1DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_news_id");
                final int _cursorIndexOfButton1DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_url");
                final int _cursorIndexOfButton2Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text");
                final int _cursorIndexOfButton2BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_background_color");
                final int _cursorIndexOfButton2TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text_color");
                final int _cursorIndexOfButton2DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_type");
                final int _cursorIndexOfButton2DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_content_type");
                final int _cursorIndexOfButton2DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_coupon_id");
                final int _cursorIndexOfButton2DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_v2coupon_id");
                final int _cursorIndexOfButton2DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_news_id");
                final int _cursorIndexOfButton2DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_url");
                final int _cursorIndexOfEventTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "event_trigger");
                final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                final int _cursorIndexOfIsOneTimeDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "is_one_time_display");
                final int _cursorIndexOfDisplayTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_total_time");
                final int _cursorIndexOfDisplayDailyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_daily_time");
                // getCount sizes the list up front. With no matching rows the loop body never runs
                // and an empty list is returned, never null.
                _result = new ArrayList<MessageInfo>(_cursor.getCount());
                // moveToNext starts before the first row and returns false after the last, so the
                // loop visits each row exactly once.
                while (_cursor.moveToNext()) {
                    final MessageInfo _item_1;
                    final int _tmpId;
                    // id and app_id are read with getInt and no NULL check, mirroring how both
                    // adapters bind them without a null branch.
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    final int _tmpAppId;
                    _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                    final Integer _tmpPattern;
                    // Nullable numeric columns check isNull first because getInt returns a
                    // primitive; without the check, a NULL could not be told apart from a stored
                    // 0.
                    if (_cursor.isNull(_cursorIndexOfPattern)) {
                        _tmpPattern = null;
                    } else {
                        _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                    }
                    final Integer _tmpImageId;
                    if (_cursor.isNull(_cursorIndexOfImageId)) {
                        _tmpImageId = null;
                    } else {
                        _tmpImageId = _cursor.getInt(_cursorIndexOfImageId);
                    }
                    final String _tmpTitle;
                    // Text columns use the same isNull-then-read pattern, so a NULL column becomes
                    // a null String field.
                    if (_cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                    }
                    final String _tmpBody;
                    if (_cursor.isNull(_cursorIndexOfBody)) {
                        _tmpBody = null;
                    } else {
                        _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    }
                    final String _tmpButton1Text;
                    if (_cursor.isNull(_cursorIndexOfButton1Text)) {
                        _tmpButton1Text = null;
                    } else {
                        _tmpButton1Text = _cursor.getString(_cursorIndexOfButton1Text);
                    }
                    final String _tmpButton1BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton1BackgroundColor)) {
                        _tmpButton1BackgroundColor = null;
                    } else {
                        _tmpButton1BackgroundColor = _cursor.getString(_cursorIndexOfButton1BackgroundColor);
                    }
                    final String _tmpButton1TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton1TextColor)) {
                        _tmpButton1TextColor = null;
                    } else {
                        _tmpButton1TextColor = _cursor.getString(_cursorIndexOfButton1TextColor);
                    }
                    final String _tmpButton1DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationType)) {
                        _tmpButton1DestinationType = null;
                    } else {
                        _tmpButton1DestinationType = _cursor.getString(_cursorIndexOfButton1DestinationType);
                    }
                    final Integer _tmpButton1DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationContentType)) {
                        _tmpButton1DestinationContentType = null;
                    } else {
                        _tmpButton1DestinationContentType = _cursor.getInt(_cursorIndexOfButton1DestinationContentType);
                    }
                    final Integer _tmpButton1DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationCouponId)) {
                        _tmpButton1DestinationCouponId = null;
                    } else {
                        _tmpButton1DestinationCouponId = _cursor.getInt(_cursorIndexOfButton1DestinationCouponId);
                    }
                    final Integer _tmpButton1DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationV2CouponId)) {
                        _tmpButton1DestinationV2CouponId = null;
                    } else {
                        _tmpButton1DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton1DestinationV2CouponId);
                    }
                    final Integer _tmpButton1DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationNewsId)) {
                        _tmpButton1DestinationNewsId = null;
                    } else {
                        _tmpButton1DestinationNewsId = _cursor.getInt(_cursorIndexOfButton1DestinationNewsId);
                    }
                    final String _tmpButton1DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationUrl)) {
                        _tmpButton1DestinationUrl = null;
                    } else {
                        _tmpButton1DestinationUrl = _cursor.getString(_cursorIndexOfButton1DestinationUrl);
                    }
                    final String _tmpButton2Text;
                    if (_cursor.isNull(_cursorIndexOfButton2Text)) {
                        _tmpButton2Text = null;
                    } else {
                        _tmpButton2Text = _cursor.getString(_cursorIndexOfButton2Text);
                    }
                    final String _tmpButton2BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton2BackgroundColor)) {
                        _tmpButton2BackgroundColor = null;
                    } else {
                        _tmpButton2BackgroundColor = _cursor.getString(_cursorIndexOfButton2BackgroundColor);
                    }
                    final String _tmpButton2TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton2TextColor)) {
                        _tmpButton2TextColor = null;
                    } else {
                        _tmpButton2TextColor = _cursor.getString(_cursorIndexOfButton2TextColor);
                    }
                    final String _tmpButton2DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationType)) {
                        _tmpButton2DestinationType = null;
                    } else {
                        _tmpButton2DestinationType = _cursor.getString(_cursorIndexOfButton2DestinationType);
                    }
                    final Integer _tmpButton2DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationContentType)) {
                        _tmpButton2DestinationContentType = null;
                    } else {
                        _tmpButton2DestinationContentType = _cursor.getInt(_cursorIndexOfButton2DestinationContentType);
                    }
                    final Integer _tmpButton2DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationCouponId)) {
                        _tmpButton2DestinationCouponId = null;
                    } else {
                        _tmpButton2DestinationCouponId = _cursor.getInt(_cursorIndexOfButton2DestinationCouponId);
                    }
                    final Integer _tmpButton2DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationV2CouponId)) {
                        _tmpButton2DestinationV2CouponId = null;
                    } else {
                        _tmpButton2DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton2DestinationV2CouponId);
                    }
                    final Integer _tmpButton2DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationNewsId)) {
                        _tmpButton2DestinationNewsId = null;
                    } else {
                        _tmpButton2DestinationNewsId = _cursor.getInt(_cursorIndexOfButton2DestinationNewsId);
                    }
                    final String _tmpButton2DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationUrl)) {
                        _tmpButton2DestinationUrl = null;
                    } else {
                        _tmpButton2DestinationUrl = _cursor.getString(_cursorIndexOfButton2DestinationUrl);
                    }
                    // event_trigger is read back as a nullable Integer. Rows selected by this
                    // query hold a non-null value, because IN never matches NULL, but the mapping
                    // still handles NULL.
                    final Integer _tmpEventTrigger;
                    if (_cursor.isNull(_cursorIndexOfEventTrigger)) {
                        _tmpEventTrigger = null;
                    } else {
                        _tmpEventTrigger = _cursor.getInt(_cursorIndexOfEventTrigger);
                    }
                    final String _tmpUpdatedAt;
                    if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                        _tmpUpdatedAt = null;
                    } else {
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                    }
                    // The one-time-display flag comes back as the same nullable Integer that was
                    // bound, not as a boolean.
                    final Integer _tmpIsOneTimeDisplay;
                    if (_cursor.isNull(_cursorIndexOfIsOneTimeDisplay)) {
                        _tmpIsOneTimeDisplay = null;
                    } else {
                        _tmpIsOneTimeDisplay = _cursor.getInt(_cursorIndexOfIsOneTimeDisplay);
                    }
                    final Integer _tmpDisplayTotalTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayTotalTime)) {
                        _tmpDisplayTotalTime = null;
                    } else {
                        _tmpDisplayTotalTime = _cursor.getInt(_cursorIndexOfDisplayTotalTime);
                    }
                    final Integer _tmpDisplayDailyTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayDailyTime)) {
                        _tmpDisplayDailyTime = null;
                    } else {
                        _tmpDisplayDailyTime = _cursor.getInt(_cursorIndexOfDisplayDailyTime);
                    }
                    // The 29 values are passed by position and must follow the MessageInfo
                    // constructor's parameter order. Several neighbours share a type; for example,
                    // the four button1 destination numbers are all Integer. A swap would therefore
                    // compile and silently misplace data.
                    _item_1 = new MessageInfo(_tmpId,_tmpAppId,_tmpPattern,_tmpImageId,_tmpTitle,_tmpBody,_tmpButton1Text,_tmpButton1BackgroundColor,_tmpButton1TextColor,_tmpButton1DestinationType,_tmpButton1DestinationContentType,_tmpButton1DestinationCouponId,_tmpButton1DestinationV2CouponId,_tmpButton1DestinationNewsId,_tmpButton1DestinationUrl,_tmpButton2Text,_tmpButton2BackgroundColor,_tmpButton2TextColor,_tmpButton2DestinationType,_tmpButton2DestinationContentType,_tmpButton2DestinationCouponId,_tmpButton2DestinationV2CouponId,_tmpButton2DestinationNewsId,_tmpButton2DestinationUrl,_tmpEventTrigger,_tmpUpdatedAt,_tmpIsOneTimeDisplay,_tmpDisplayTotalTime,_tmpDisplayDailyTime);
                    _result.add(_item_1);
                }
            } catch (Exception e) {
                // Marks the span failed and rethrows, covering failures in column lookup and row
                // mapping. The outer catch then does the cleanup.
                if (_sentrySpanCallback != null) {
                    _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentrySpanCallback.setThrowable(e);
                }
                throw e;
            }
        } catch (Throwable e) {
            // Failure cleanup closes the cursor, finishes the span and returns the pooled query
            // before rethrowing. Finishing without a status keeps the INTERNAL_ERROR set by the
            // inner catch.
            _cursor.close();
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
            _statement.release();
            throw e;
        }
        // The success path repeats the three cleanup steps of the failure path. The cursor is
        // closed before the list is returned, since the list no longer depends on it.
        _cursor.close();
        // finish(SpanStatus.OK) sets the status and closes the span in one call.
        if (_sentrySpanCallback != null) _sentrySpanCallback.finish(SpanStatus.OK);
        // Once released, the pooled query object may be reused by another call, so nothing here
        // touches it after this line.
        _statement.release();
        return _result;
    }

    /**
     * Loads the entire table with no filter, no transaction and no ORDER BY, so row order is
     * whatever SQLite returns. Cost grows with table size, because every row is turned into a
     * MessageInfo.
     */
    @Override
    public List<MessageInfo> getAll() {
        final var _sentryTxCallback = Sentry.getSpan();
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        // Fixed SQL with no placeholders, so unlike findByEventTriggers there is nothing to build
        // per call.
        final String _sql = "SELECT * FROM MessageListV2";
        final int _argCount = 0;
        // No arguments, so the pooled query is acquired with zero bindings and nothing is bound
        // before it runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        __db.assertNotSuspendingTransaction();
        // Same direct, uncopied cursor as in findByEventTriggers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<MessageInfo> _result;
        try {
            try {
                // Column indexes are resolved by name as in findByEventTriggers. The mapping below
                // is the same 29-column read and must change in step with that method and with
                // both statement adapters.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
                final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
                final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                final int _cursorIndexOfButton1Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text");
                final int _cursorIndexOfButton1BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_background_color");
                final int _cursorIndexOfButton1TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text_color");
                final int _cursorIndexOfButton1DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_type");
                final int _cursorIndexOfButton1DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_content_type");
                final int _cursorIndexOfButton1DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_coupon_id");
                final int _cursorIndexOfButton1DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_v2coupon_id");
                final int _cursorIndexOfButton1DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_news_id");
                final int _cursorIndexOfButton1DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_url");
                final int _cursorIndexOfButton2Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text");
                final int _cursorIndexOfButton2BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_background_color");
                final int _cursorIndexOfButton2TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text_color");
                final int _cursorIndexOfButton2DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_type");
                final int _cursorIndexOfButton2DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_content_type");
                final int _cursorIndexOfButton2DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_coupon_id");
                final int _cursorIndexOfButton2DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_v2coupon_id");
                final int _cursorIndexOfButton2DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_news_id");
                final int _cursorIndexOfButton2DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_url");
                final int _cursorIndexOfEventTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "event_trigger");
                final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                final int _cursorIndexOfIsOneTimeDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "is_one_time_display");
                final int _cursorIndexOfDisplayTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_total_time");
                final int _cursorIndexOfDisplayDailyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_daily_time");
                // An empty table gives an empty list, never null.
                _result = new ArrayList<MessageInfo>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final MessageInfo _item;
                    final int _tmpId;
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    final int _tmpAppId;
                    _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                    final Integer _tmpPattern;
                    if (_cursor.isNull(_cursorIndexOfPattern)) {
                        _tmpPattern = null;
                    } else {
                        _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                    }
                    final Integer _tmpImageId;
                    if (_cursor.isNull(_cursorIndexOfImageId)) {
                        _tmpImageId = null;
                    } else {
                        _tmpImageId = _cursor.getInt(_cursorIndexOfImageId);
                    }
                    final String _tmpTitle;
                    if (_cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                    }
                    final String _tmpBody;
                    if (_cursor.isNull(_cursorIndexOfBody)) {
                        _tmpBody = null;
                    } else {
                        _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    }
                    final String _tmpButton1Text;
                    if (_cursor.isNull(_cursorIndexOfButton1Text)) {
                        _tmpButton1Text = null;
                    } else {
                        _tmpButton1Text = _cursor.getString(_cursorIndexOfButton1Text);
                    }
                    final String _tmpButton1BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton1BackgroundColor)) {
                        _tmpButton1BackgroundColor = null;
                    } else {
                        _tmpButton1BackgroundColor = _cursor.getString(_cursorIndexOfButton1BackgroundColor);
                    }
                    final String _tmpButton1TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton1TextColor)) {
                        _tmpButton1TextColor = null;
                    } else {
                        _tmpButton1TextColor = _cursor.getString(_cursorIndexOfButton1TextColor);
                    }
                    final String _tmpButton1DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationType)) {
                        _tmpButton1DestinationType = null;
                    } else {
                        _tmpButton1DestinationType = _cursor.getString(_cursorIndexOfButton1DestinationType);
                    }
                    final Integer _tmpButton1DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationContentType)) {
                        _tmpButton1DestinationContentType = null;
                    } else {
                        _tmpButton1DestinationContentType = _cursor.getInt(_cursorIndexOfButton1DestinationContentType);
                    }
                    final Integer _tmpButton1DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationCouponId)) {
                        _tmpButton1DestinationCouponId = null;
                    } else {
                        _tmpButton1DestinationCouponId = _cursor.getInt(_cursorIndexOfButton1DestinationCouponId);
                    }
                    final Integer _tmpButton1DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationV2CouponId)) {
                        _tmpButton1DestinationV2CouponId = null;
                    } else {
                        _tmpButton1DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton1DestinationV2CouponId);
                    }
                    final Integer _tmpButton1DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationNewsId)) {
                        _tmpButton1DestinationNewsId = null;
                    } else {
                        _tmpButton1DestinationNewsId = _cursor.getInt(_cursorIndexOfButton1DestinationNewsId);
                    }
                    final String _tmpButton1DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationUrl)) {
                        _tmpButton1DestinationUrl = null;
                    } else {
                        _tmpButton1DestinationUrl = _cursor.getString(_cursorIndexOfButton1DestinationUrl);
                    }
                    final String _tmpButton2Text;
                    if (_cursor.isNull(_cursorIndexOfButton2Text)) {
                        _tmpButton2Text = null;
                    } else {
                        _tmpButton2Text = _cursor.getString(_cursorIndexOfButton2Text);
                    }
                    final String _tmpButton2BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton2BackgroundColor)) {
                        _tmpButton2BackgroundColor = null;
                    } else {
                        _tmpButton2BackgroundColor = _cursor.getString(_cursorIndexOfButton2BackgroundColor);
                    }
                    final String _tmpButton2TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton2TextColor)) {
                        _tmpButton2TextColor = null;
                    } else {
                        _tmpButton2TextColor = _cursor.getString(_cursorIndexOfButton2TextColor);
                    }
                    final String _tmpButton2DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationType)) {
                        _tmpButton2DestinationType = null;
                    } else {
                        _tmpButton2DestinationType = _cursor.getString(_cursorIndexOfButton2DestinationType);
                    }
                    final Integer _tmpButton2DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationContentType)) {
                        _tmpButton2DestinationContentType = null;
                    } else {
                        _tmpButton2DestinationContentType = _cursor.getInt(_cursorIndexOfButton2DestinationContentType);
                    }
                    final Integer _tmpButton2DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationCouponId)) {
                        _tmpButton2DestinationCouponId = null;
                    } else {
                        _tmpButton2DestinationCouponId = _cursor.getInt(_cursorIndexOfButton2DestinationCouponId);
                    }
                    final Integer _tmpButton2DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationV2CouponId)) {
                        _tmpButton2DestinationV2CouponId = null;
                    } else {
                        _tmpButton2DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton2DestinationV2CouponId);
                    }
                    final Integer _tmpButton2DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationNewsId)) {
                        _tmpButton2DestinationNewsId = null;
                    } else {
                        _tmpButton2DestinationNewsId = _cursor.getInt(_cursorIndexOfButton2DestinationNewsId);
                    }
                    final String _tmpButton2DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationUrl)) {
                        _tmpButton2DestinationUrl = null;
                    } else {
                        _tmpButton2DestinationUrl = _cursor.getString(_cursorIndexOfButton2DestinationUrl);
                    }
                    final Integer _tmpEventTrigger;
                    if (_cursor.isNull(_cursorIndexOfEventTrigger)) {
                        _tmpEventTrigger = null;
                    } else {
                        _tmpEventTrigger = _cursor.getInt(_cursorIndexOfEventTrigger);
                    }
                    final String _tmpUpdatedAt;
                    if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                        _tmpUpdatedAt = null;
                    } else {
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                    }
                    final Integer _tmpIsOneTimeDisplay;
                    if (_cursor.isNull(_cursorIndexOfIsOneTimeDisplay)) {
                        _tmpIsOneTimeDisplay = null;
                    } else {
                        _tmpIsOneTimeDisplay = _cursor.getInt(_cursorIndexOfIsOneTimeDisplay);
                    }
                    final Integer _tmpDisplayTotalTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayTotalTime)) {
                        _tmpDisplayTotalTime = null;
                    } else {
                        _tmpDisplayTotalTime = _cursor.getInt(_cursorIndexOfDisplayTotalTime);
                    }
                    final Integer _tmpDisplayDailyTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayDailyTime)) {
                        _tmpDisplayDailyTime = null;
                    } else {
                        _tmpDisplayDailyTime = _cursor.getInt(_cursorIndexOfDisplayDailyTime);
                    }
                    // Same positional MessageInfo construction as in findByEventTriggers; keep the
                    // argument order identical to the constructor's.
                    _item = new MessageInfo(_tmpId,_tmpAppId,_tmpPattern,_tmpImageId,_tmpTitle,_tmpBody,_tmpButton1Text,_tmpButton1BackgroundColor,_tmpButton1TextColor,_tmpButton1DestinationType,_tmpButton1DestinationContentType,_tmpButton1DestinationCouponId,_tmpButton1DestinationV2CouponId,_tmpButton1DestinationNewsId,_tmpButton1DestinationUrl,_tmpButton2Text,_tmpButton2BackgroundColor,_tmpButton2TextColor,_tmpButton2DestinationType,_tmpButton2DestinationContentType,_tmpButton2DestinationCouponId,_tmpButton2DestinationV2CouponId,_tmpButton2DestinationNewsId,_tmpButton2DestinationUrl,_tmpEventTrigger,_tmpUpdatedAt,_tmpIsOneTimeDisplay,_tmpDisplayTotalTime,_tmpDisplayDailyTime);
                    _result.add(_item);
                }
            } catch (Exception e) {
                // Failure handling mirrors findByEventTriggers: the span is marked failed here,
                // then the outer catch closes, finishes and releases.
                if (_sentrySpanCallback != null) {
                    _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentrySpanCallback.setThrowable(e);
                }
                throw e;
            }
        } catch (Throwable e) {
            // Cleans up on any Throwable, including Errors that skipped the inner catch. Those
            // finish the span without an error status.
            _cursor.close();
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
            _statement.release();
            throw e;
        }
        // Success cleanup runs first, then the fully built list is returned.
        _cursor.close();
        if (_sentrySpanCallback != null) _sentrySpanCallback.finish(SpanStatus.OK);
        _statement.release();
        return _result;
    }

    /**
     * Looks up rows by id and returns them as a list rather than a single object. An unknown id
     * gives an empty list, so callers that want one message must handle the empty case.
     */
    @Override
    public List<MessageInfo> findById(int messageId) {
        final var _sentryTxCallback = Sentry.getSpan();
        var _sentrySpanCallback = _sentryTxCallback != null ? _sentryTxCallback.startChild("db", "jp.gartador.rakuen.omiseapp.data.dao.MessageListDao") : null;
        // SQLite accepts == as equality, and the parentheses around the placeholder do not change
        // the comparison.
        final String _sql = "SELECT * FROM MessageListV2 WHERE id == (?)";
        final int _argCount = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // The int id is widened to long for bindLong; position 1 is the only placeholder.
        _statement.bindLong(_argIndex, messageId);
        __db.assertNotSuspendingTransaction();
        // Runs without a transaction, like the other list queries, with an uncopied cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        final List<MessageInfo> _result;
        try {
            try {
                // Same name-based column lookup as the other queries. A schema change that drops
                // or renames a column fails here at run time, not at compile time.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
                final int _cursorIndexOfPattern = CursorUtil.getColumnIndexOrThrow(_cursor, "pattern");
                final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                final int _cursorIndexOfButton1Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text");
                final int _cursorIndexOfButton1BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_background_color");
                final int _cursorIndexOfButton1TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_text_color");
                final int _cursorIndexOfButton1DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_type");
                final int _cursorIndexOfButton1DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_content_type");
                final int _cursorIndexOfButton1DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_coupon_id");
                final int _cursorIndexOfButton1DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_v2coupon_id");
                final int _cursorIndexOfButton1DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_news_id");
                final int _cursorIndexOfButton1DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button1_destination_url");
                final int _cursorIndexOfButton2Text = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text");
                final int _cursorIndexOfButton2BackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_background_color");
                final int _cursorIndexOfButton2TextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_text_color");
                final int _cursorIndexOfButton2DestinationType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_type");
                final int _cursorIndexOfButton2DestinationContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_content_type");
                final int _cursorIndexOfButton2DestinationCouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_coupon_id");
                final int _cursorIndexOfButton2DestinationV2CouponId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_v2coupon_id");
                final int _cursorIndexOfButton2DestinationNewsId = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_news_id");
                final int _cursorIndexOfButton2DestinationUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "button2_destination_url");
                final int _cursorIndexOfEventTrigger = CursorUtil.getColumnIndexOrThrow(_cursor, "event_trigger");
                final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                final int _cursorIndexOfIsOneTimeDisplay = CursorUtil.getColumnIndexOrThrow(_cursor, "is_one_time_display");
                final int _cursorIndexOfDisplayTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_total_time");
                final int _cursorIndexOfDisplayDailyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "display_daily_time");
                // Capacity comes from getCount; zero matches yields an empty list.
                _result = new ArrayList<MessageInfo>(_cursor.getCount());
                while (_cursor.moveToNext()) {
                    final MessageInfo _item;
                    final int _tmpId;
                    // For rows found here, id equals messageId, because the WHERE clause selected
                    // on it.
                    _tmpId = _cursor.getInt(_cursorIndexOfId);
                    final int _tmpAppId;
                    // app_id is read without a NULL check, matching its unconditional binding in
                    // both adapters.
                    _tmpAppId = _cursor.getInt(_cursorIndexOfAppId);
                    final Integer _tmpPattern;
                    if (_cursor.isNull(_cursorIndexOfPattern)) {
                        _tmpPattern = null;
                    } else {
                        _tmpPattern = _cursor.getInt(_cursorIndexOfPattern);
                    }
                    final Integer _tmpImageId;
                    if (_cursor.isNull(_cursorIndexOfImageId)) {
                        _tmpImageId = null;
                    } else {
                        _tmpImageId = _cursor.getInt(_cursorIndexOfImageId);
                    }
                    final String _tmpTitle;
                    if (_cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                    }
                    final String _tmpBody;
                    if (_cursor.isNull(_cursorIndexOfBody)) {
                        _tmpBody = null;
                    } else {
                        _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    }
                    final String _tmpButton1Text;
                    if (_cursor.isNull(_cursorIndexOfButton1Text)) {
                        _tmpButton1Text = null;
                    } else {
                        _tmpButton1Text = _cursor.getString(_cursorIndexOfButton1Text);
                    }
                    final String _tmpButton1BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton1BackgroundColor)) {
                        _tmpButton1BackgroundColor = null;
                    } else {
                        _tmpButton1BackgroundColor = _cursor.getString(_cursorIndexOfButton1BackgroundColor);
                    }
                    final String _tmpButton1TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton1TextColor)) {
                        _tmpButton1TextColor = null;
                    } else {
                        _tmpButton1TextColor = _cursor.getString(_cursorIndexOfButton1TextColor);
                    }
                    final String _tmpButton1DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationType)) {
                        _tmpButton1DestinationType = null;
                    } else {
                        _tmpButton1DestinationType = _cursor.getString(_cursorIndexOfButton1DestinationType);
                    }
                    final Integer _tmpButton1DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationContentType)) {
                        _tmpButton1DestinationContentType = null;
                    } else {
                        _tmpButton1DestinationContentType = _cursor.getInt(_cursorIndexOfButton1DestinationContentType);
                    }
                    final Integer _tmpButton1DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationCouponId)) {
                        _tmpButton1DestinationCouponId = null;
                    } else {
                        _tmpButton1DestinationCouponId = _cursor.getInt(_cursorIndexOfButton1DestinationCouponId);
                    }
                    final Integer _tmpButton1DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationV2CouponId)) {
                        _tmpButton1DestinationV2CouponId = null;
                    } else {
                        _tmpButton1DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton1DestinationV2CouponId);
                    }
                    final Integer _tmpButton1DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationNewsId)) {
                        _tmpButton1DestinationNewsId = null;
                    } else {
                        _tmpButton1DestinationNewsId = _cursor.getInt(_cursorIndexOfButton1DestinationNewsId);
                    }
                    final String _tmpButton1DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton1DestinationUrl)) {
                        _tmpButton1DestinationUrl = null;
                    } else {
                        _tmpButton1DestinationUrl = _cursor.getString(_cursorIndexOfButton1DestinationUrl);
                    }
                    final String _tmpButton2Text;
                    if (_cursor.isNull(_cursorIndexOfButton2Text)) {
                        _tmpButton2Text = null;
                    } else {
                        _tmpButton2Text = _cursor.getString(_cursorIndexOfButton2Text);
                    }
                    final String _tmpButton2BackgroundColor;
                    if (_cursor.isNull(_cursorIndexOfButton2BackgroundColor)) {
                        _tmpButton2BackgroundColor = null;
                    } else {
                        _tmpButton2BackgroundColor = _cursor.getString(_cursorIndexOfButton2BackgroundColor);
                    }
                    final String _tmpButton2TextColor;
                    if (_cursor.isNull(_cursorIndexOfButton2TextColor)) {
                        _tmpButton2TextColor = null;
                    } else {
                        _tmpButton2TextColor = _cursor.getString(_cursorIndexOfButton2TextColor);
                    }
                    final String _tmpButton2DestinationType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationType)) {
                        _tmpButton2DestinationType = null;
                    } else {
                        _tmpButton2DestinationType = _cursor.getString(_cursorIndexOfButton2DestinationType);
                    }
                    final Integer _tmpButton2DestinationContentType;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationContentType)) {
                        _tmpButton2DestinationContentType = null;
                    } else {
                        _tmpButton2DestinationContentType = _cursor.getInt(_cursorIndexOfButton2DestinationContentType);
                    }
                    final Integer _tmpButton2DestinationCouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationCouponId)) {
                        _tmpButton2DestinationCouponId = null;
                    } else {
                        _tmpButton2DestinationCouponId = _cursor.getInt(_cursorIndexOfButton2DestinationCouponId);
                    }
                    final Integer _tmpButton2DestinationV2CouponId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationV2CouponId)) {
                        _tmpButton2DestinationV2CouponId = null;
                    } else {
                        _tmpButton2DestinationV2CouponId = _cursor.getInt(_cursorIndexOfButton2DestinationV2CouponId);
                    }
                    final Integer _tmpButton2DestinationNewsId;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationNewsId)) {
                        _tmpButton2DestinationNewsId = null;
                    } else {
                        _tmpButton2DestinationNewsId = _cursor.getInt(_cursorIndexOfButton2DestinationNewsId);
                    }
                    final String _tmpButton2DestinationUrl;
                    if (_cursor.isNull(_cursorIndexOfButton2DestinationUrl)) {
                        _tmpButton2DestinationUrl = null;
                    } else {
                        _tmpButton2DestinationUrl = _cursor.getString(_cursorIndexOfButton2DestinationUrl);
                    }
                    final Integer _tmpEventTrigger;
                    if (_cursor.isNull(_cursorIndexOfEventTrigger)) {
                        _tmpEventTrigger = null;
                    } else {
                        _tmpEventTrigger = _cursor.getInt(_cursorIndexOfEventTrigger);
                    }
                    final String _tmpUpdatedAt;
                    if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                        _tmpUpdatedAt = null;
                    } else {
                        _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
                    }
                    final Integer _tmpIsOneTimeDisplay;
                    if (_cursor.isNull(_cursorIndexOfIsOneTimeDisplay)) {
                        _tmpIsOneTimeDisplay = null;
                    } else {
                        _tmpIsOneTimeDisplay = _cursor.getInt(_cursorIndexOfIsOneTimeDisplay);
                    }
                    final Integer _tmpDisplayTotalTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayTotalTime)) {
                        _tmpDisplayTotalTime = null;
                    } else {
                        _tmpDisplayTotalTime = _cursor.getInt(_cursorIndexOfDisplayTotalTime);
                    }
                    final Integer _tmpDisplayDailyTime;
                    if (_cursor.isNull(_cursorIndexOfDisplayDailyTime)) {
                        _tmpDisplayDailyTime = null;
                    } else {
                        _tmpDisplayDailyTime = _cursor.getInt(_cursorIndexOfDisplayDailyTime);
                    }
                    // Positional construction identical to the other two queries.
                    _item = new MessageInfo(_tmpId,_tmpAppId,_tmpPattern,_tmpImageId,_tmpTitle,_tmpBody,_tmpButton1Text,_tmpButton1BackgroundColor,_tmpButton1TextColor,_tmpButton1DestinationType,_tmpButton1DestinationContentType,_tmpButton1DestinationCouponId,_tmpButton1DestinationV2CouponId,_tmpButton1DestinationNewsId,_tmpButton1DestinationUrl,_tmpButton2Text,_tmpButton2BackgroundColor,_tmpButton2TextColor,_tmpButton2DestinationType,_tmpButton2DestinationContentType,_tmpButton2DestinationCouponId,_tmpButton2DestinationV2CouponId,_tmpButton2DestinationNewsId,_tmpButton2DestinationUrl,_tmpEventTrigger,_tmpUpdatedAt,_tmpIsOneTimeDisplay,_tmpDisplayTotalTime,_tmpDisplayDailyTime);
                    _result.add(_item);
                }
            } catch (Exception e) {
                // Marks the span failed for lookup or mapping errors before the outer catch cleans
                // up.
                if (_sentrySpanCallback != null) {
                    _sentrySpanCallback.setStatus(SpanStatus.INTERNAL_ERROR);
                    _sentrySpanCallback.setThrowable(e);
                }
                throw e;
            }
        } catch (Throwable e) {
            // On failure, the cursor is closed, the span finished and the query released, in the
            // same order as the success path below.
            _cursor.close();
            if (_sentrySpanCallback != null) _sentrySpanCallback.finish();
            _statement.release();
            throw e;
        }
        // The cursor is closed before the span finishes with OK and the pooled query is returned.
        _cursor.close();
        if (_sentrySpanCallback != null) _sentrySpanCallback.finish(SpanStatus.OK);
        _statement.release();
        return _result;
    }
}
