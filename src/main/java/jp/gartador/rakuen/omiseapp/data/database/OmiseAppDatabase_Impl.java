/*
 * Concrete Room database for OmiseAppDatabase. Its open helper creates the MessageListV2,
 * MessageShow and UserAnswer tables and checks an existing file's schema on open. On a destructive
 * migration it drops those tables. The three DAOs are created lazily and once each, behind
 * volatile fields with double-checked locking. The invalidation tracker watches the same three
 * tables, and clearAllTables empties them in one transaction before checkpointing and vacuuming.
 */
package jp.gartador.rakuen.omiseapp.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.dao.MessageListDao;
import app.data.dao.MessageListDaoImpl;
import app.data.dao.MessageShowDao;
import app.data.dao.MessageShowDaoImpl;
import app.data.dao.UserAnswerDao;
import app.data.dao.UserAnswerDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OmiseAppDatabase_Impl extends OmiseAppDatabase {
  // Volatile so that a DAO stored under the lock is seen fully built by threads that read it on
  // the unlocked fast path.
  private volatile MessageListDao _messageListDao;

  private volatile MessageShowDao _messageShowDao;

  private volatile UserAnswerDao _userAnswerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 3. The first hash string passed after the delegate is the same one written
    // into room_master_table in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id and app_id are NOT NULL, and id alone is the primary key, so inserting another
        // row with an existing id conflicts with the stored row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageListV2` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `pattern` INTEGER, `image_id` INTEGER, `title` TEXT, `body` TEXT, `button1_text` TEXT, `button1_background_color` TEXT, `button1_text_color` TEXT, `button1_destination_type` TEXT, `button1_destination_content_type` INTEGER, `button1_destination_coupon_id` INTEGER, `button1_destination_v2coupon_id` INTEGER, `button1_destination_news_id` INTEGER, `button1_destination_url` TEXT, `button2_text` TEXT, `button2_background_color` TEXT, `button2_text_color` TEXT, `button2_destination_type` TEXT, `button2_destination_content_type` INTEGER, `button2_destination_coupon_id` INTEGER, `button2_destination_v2coupon_id` INTEGER, `button2_destination_news_id` INTEGER, `button2_destination_url` TEXT, `event_trigger` INTEGER, `updated_at` TEXT, `is_one_time_display` INTEGER, `display_total_time` INTEGER, `display_daily_time` INTEGER, PRIMARY KEY(`id`))");
        // Keyed on message_id, so this table holds at most one user_message_id per message.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageShow` (`message_id` INTEGER NOT NULL, `user_message_id` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        // Keyed on user_id alone, so each user has one row of answers even though app_id is stored
        // too.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserAnswer` (`user_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `answers` TEXT, PRIMARY KEY(`user_id`))");
        // Holds the identity hash. INSERT OR REPLACE with a fixed id keeps a single row even if
        // this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f9b9e80b2943ef749389607f182e664f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables, and room_master_table stays. Registered callbacks then
        // hear about the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `MessageListV2`");
        _db.execSQL("DROP TABLE IF EXISTS `MessageShow`");
        _db.execSQL("DROP TABLE IF EXISTS `UserAnswer`");
        // mCallbacks is inherited from RoomDatabase and is null when no callbacks were added,
        // hence the check before looping.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before user callbacks
        // run, so callbacks can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before a migration changes any tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMessageListV2 = new HashMap<String, TableInfo.Column>(29);
        // Arguments are name, type, NOT NULL, primary key position, default and origin. Here id is
        // NOT NULL and key column 1, while every other column has position 0, meaning it is not
        // part of the key.
        _columnsMessageListV2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMessageListV2.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsMessageListV2.put("pattern", new TableInfo.Column("pattern", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("image_id", new TableInfo.Column("image_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button1_text", new TableInfo.Column("button1_text", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button1_background_color", new TableInfo.Column("button1_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button1_text_color", new TableInfo.Column("button1_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_type", new TableInfo.Column("button1_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_content_type", new TableInfo.Column("button1_destination_content_type", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_coupon_id", new TableInfo.Column("button1_destination_coupon_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_v2coupon_id", new TableInfo.Column("button1_destination_v2coupon_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_news_id", new TableInfo.Column("button1_destination_news_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button1_destination_url", new TableInfo.Column("button1_destination_url", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button2_text", new TableInfo.Column("button2_text", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button2_background_color", new TableInfo.Column("button2_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button2_text_color", new TableInfo.Column("button2_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_type", new TableInfo.Column("button2_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_content_type", new TableInfo.Column("button2_destination_content_type", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_coupon_id", new TableInfo.Column("button2_destination_coupon_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_v2coupon_id", new TableInfo.Column("button2_destination_v2coupon_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_news_id", new TableInfo.Column("button2_destination_news_id", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("button2_destination_url", new TableInfo.Column("button2_destination_url", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("event_trigger", new TableInfo.Column("event_trigger", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, 1));
        _columnsMessageListV2.put("is_one_time_display", new TableInfo.Column("is_one_time_display", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("display_total_time", new TableInfo.Column("display_total_time", "INTEGER", false, 0, null, 1));
        _columnsMessageListV2.put("display_daily_time", new TableInfo.Column("display_daily_time", "INTEGER", false, 0, null, 1));
        // Empty sets say the expected table declares no foreign keys and no indices.
        final HashSet _foreignKeysMessageListV2 = new HashSet(0);
        final HashSet _indicesMessageListV2 = new HashSet(0);
        final TableInfo _infoMessageListV2 = new TableInfo("MessageListV2", _columnsMessageListV2, _foreignKeysMessageListV2, _indicesMessageListV2);
        final TableInfo _existingMessageListV2 = TableInfo.read(_db, "MessageListV2");
        // For example, an installed MessageListV2 that lacks display_daily_time gives a different
        // column map, and the failure text prints both the expected and the found layouts.
        if (!_infoMessageListV2.equals(_existingMessageListV2)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageListV2(jp.gartador.rakuen.omiseapp.data.entity.MessageListEntity).\n"
                  + " Expected:\n" + _infoMessageListV2 + "\n"
                  + " Found:\n" + _existingMessageListV2);
        }
        // MessageShow is expected to have exactly two NOT NULL integer columns, with message_id as
        // key column 1.
        final HashMap<String, TableInfo.Column> _columnsMessageShow = new HashMap<String, TableInfo.Column>(2);
        _columnsMessageShow.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 1, null, 1));
        _columnsMessageShow.put("user_message_id", new TableInfo.Column("user_message_id", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysMessageShow = new HashSet(0);
        final HashSet _indicesMessageShow = new HashSet(0);
        final TableInfo _infoMessageShow = new TableInfo("MessageShow", _columnsMessageShow, _foreignKeysMessageShow, _indicesMessageShow);
        final TableInfo _existingMessageShow = TableInfo.read(_db, "MessageShow");
        if (!_infoMessageShow.equals(_existingMessageShow)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageShow(jp.gartador.rakuen.omiseapp.data.entity.MessageShowEntity).\n"
                  + " Expected:\n" + _infoMessageShow + "\n"
                  + " Found:\n" + _existingMessageShow);
        }
        // In UserAnswer only answers may be null, and user_id is the single key column.
        final HashMap<String, TableInfo.Column> _columnsUserAnswer = new HashMap<String, TableInfo.Column>(3);
        _columnsUserAnswer.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, 1));
        _columnsUserAnswer.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsUserAnswer.put("answers", new TableInfo.Column("answers", "TEXT", false, 0, null, 1));
        final HashSet _foreignKeysUserAnswer = new HashSet(0);
        final HashSet _indicesUserAnswer = new HashSet(0);
        final TableInfo _infoUserAnswer = new TableInfo("UserAnswer", _columnsUserAnswer, _foreignKeysUserAnswer, _indicesUserAnswer);
        final TableInfo _existingUserAnswer = TableInfo.read(_db, "UserAnswer");
        if (!_infoUserAnswer.equals(_existingUserAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "UserAnswer(jp.gartador.rakuen.omiseapp.data.entity.UserAnswerEntity).\n"
                  + " Expected:\n" + _infoUserAnswer + "\n"
                  + " Found:\n" + _existingUserAnswer);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f9b9e80b2943ef749389607f182e664f", "e9ed0bbf7abbf28af27b3d897db71643");
    // The helper is built with the configured database name and with the callback above, so table
    // creation, migration and validation go through that delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so only the three table names are tracked for
    // change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageListV2","MessageShow","UserAnswer");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, because the deletes and the VACUUM below are blocking
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so if one fails, endTransaction rolls back and no
      // table is partly cleared.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageListV2`");
      _db.execSQL("DELETE FROM `MessageShow`");
      _db.execSQL("DELETE FROM `UserAnswer`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction closes even when a delete throws. The
      // WAL checkpoint then writes the deletions into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped when the caller still
      // holds an outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageListDao getMessageListDao() {
    // Fast path without locking. Inside the lock the field is checked again, so two racing threads
    // still end up sharing one MessageListDaoImpl.
    if (_messageListDao != null) {
      return _messageListDao;
    } else {
      synchronized(this) {
        if(_messageListDao == null) {
          _messageListDao = new MessageListDaoImpl(this);
        }
        return _messageListDao;
      }
    }
  }

  @Override
  public MessageShowDao getMessageShowDao() {
    // Same double-checked lazy creation as getMessageListDao, so there is one MessageShowDaoImpl
    // per database instance.
    if (_messageShowDao != null) {
      return _messageShowDao;
    } else {
      synchronized(this) {
        if(_messageShowDao == null) {
          _messageShowDao = new MessageShowDaoImpl(this);
        }
        return _messageShowDao;
      }
    }
  }

  @Override
  public UserAnswerDao getUserAnswerDao() {
    // Same double-checked lazy creation, so there is one UserAnswerDaoImpl per database instance.
    if (_userAnswerDao != null) {
      return _userAnswerDao;
    } else {
      synchronized(this) {
        if(_userAnswerDao == null) {
          _userAnswerDao = new UserAnswerDaoImpl(this);
        }
        return _userAnswerDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so the list is empty and the specs passed in are not used.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No AutoMigrationSpec classes are needed, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation says it needs, so Room can
    // check them against the converters supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageListDao.class, MessageListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageShowDao.class, MessageShowDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(UserAnswerDao.class, UserAnswerDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
