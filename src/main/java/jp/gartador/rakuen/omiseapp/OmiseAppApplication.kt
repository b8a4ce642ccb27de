package jp.gartador.rakuen.omiseapp

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.coupon.CouponManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import jp.gartador.rakuen.omiseapp.data.database.OmiseAppDatabase
import app.storage.DensityUtil

@SuppressLint("Registered")
class OmiseAppApplication : Application(), androidx.work.Configuration.Provider {

    private val databaseName = "OmiseApp"
    /**
     * Version 1 to 2 adds only the UserAnswer table; existing tables are left as they are.
     */
    private val migration1To2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE UserAnswer " +
                    "( user_id INTEGER PRIMARY KEY NOT NULL, " +
                    " app_id INTEGER NOT NULL, " +
                    " answers TEXT " +
                    ");"
            )
        }
    }
    private val migration2To3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The new table's columns and types must match what Room expects for the entity, or
            // Room's schema check fails on open after migration.
            database.execSQL("CREATE TABLE MessageListV2 " +
                    "( id INTEGER PRIMARY KEY NOT NULL, " +
                    " app_id INTEGER NOT NULL, " +
                    " pattern INTEGER, " +
                    " image_id INTEGER, " +
                    " title TEXT, " +
                    " body TEXT, " +
                    " button1_text TEXT, " +
                    " button1_background_color TEXT, " +
                    " button1_text_color TEXT, " +
                    " button1_destination_type TEXT, " +
                    " button1_destination_content_type INTEGER, " +
                    " button1_destination_coupon_id INTEGER, " +
                    " button1_destination_v2coupon_id INTEGER, " +
                    " button1_destination_news_id INTEGER, " +
                    " button1_destination_url TEXT, " +
                    " button2_text TEXT, " +
                    " button2_background_color TEXT, " +
                    " button2_text_color TEXT, " +
                    " button2_destination_type TEXT, " +
                    " button2_destination_content_type INTEGER, " +
                    " button2_destination_coupon_id INTEGER, " +
                    " button2_destination_v2coupon_id INTEGER, " +
                    " button2_destination_news_id INTEGER, " +
                    " button2_destination_url TEXT, " +
                    " event_trigger INTEGER, " +
                    " updated_at TEXT, " +
                    " is_one_time_display INTEGER, " +
                    " display_total_time INTEGER, " +
                    " display_daily_time INTEGER " +
                    ");"
            )
            // MessageList is dropped with no copy into MessageListV2, so its stored rows are lost
            // on upgrade.
            database.execSQL("DROP TABLE MessageList")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DensityUtil.updateDisplayMetrics(this.applicationContext, newConfig)
    }

    // WorkManager は既定のプロセス名がないと動かない (Robolectric でも同じ)
    override fun getWorkManagerConfiguration(): androidx.work.Configuration =
        androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        // google-services.json がないので、FCM (MyFirebaseMessagingService) 用の設定をここで与える。
        // 値は形だけのもので、実在のプロジェクトのものではない。
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("1:100000000000:android:0123456789abcdef")
                .setProjectId("omiseapp-local")
                .setApiKey("AIzaSyA00000000000000000000000000000000")
                .setGcmSenderId("100000000000")
                .build())
        }

        // Only the migrations 1→2 and 2→3 are registered; with no destructive fallback set,
        // opening from any other version has no path and fails.
        database = Room.databaseBuilder(this.applicationContext, OmiseAppDatabase::class.java, databaseName)
            .addMigrations(migration1To2, migration2To3)
            .build()

        // These statics are only set in onCreate, so reading them before the Application is
        // created throws UninitializedPropertyAccessException.
        appContext = this.applicationContext
        // Bound to the main looper, so posted work runs on the UI thread.
        appHandler = Handler(this.applicationContext.mainLooper)

        // dependencies
        appContainer = CouponManager()
    }

    companion object {
        lateinit var database: OmiseAppDatabase

        @Volatile
        lateinit var appContext: Context

        @Volatile
        lateinit var appHandler: Handler

        lateinit var appContainer: CouponManager
    }
}
