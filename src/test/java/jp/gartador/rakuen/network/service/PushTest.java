package jp.gartador.rakuen.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import app.myshop.FinderScreens;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.WebFragment;
import jp.gartador.rakuen.omiseapp.data.model.push.PushMessageHandler;
import jp.gartador.rakuen.omiseapp.data.model.push.PushPayloadData;
import jp.gartador.rakuen.omiseapp.data.repository.DeviceTokenRepository;
import jp.gartador.rakuen.omiseapp.data.repository.TrackingRepository;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.NewsEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/** A push arriving while the app is in the background becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:123456789000:android:0123456789abcdef")
                    .setApiKey("AIzaSyA00000000000000000000000000000000").setProjectId("stub-project").build());
        }
        try {
            WorkManager.initialize(context, new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build());
        } catch (IllegalStateException alreadyInitialized) {
            // the application provides its configuration itself
        }
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void aBackgroundPushPostsANotificationThatOpensTheApp() throws Exception {
        RootActivityImpl.isLoggedIn = false;
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("shop@fcm.googleapis.com")
                .addData("apps_name", "テスト店").addData("apps_id", "1")
                .addData("message", "本日ポイント2倍").addData("news_id", "7").build());
        assertTrue(AppHost.waitUntil(() -> posted() != null, 8000));
        Notification n = posted();
        assertEquals("本日ポイント2倍", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowPendingIntent tap = shadowOf(n.contentIntent);
        Intent open = tap.getSavedIntent();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        assertEquals("notification", open.getType());
        assertEquals("7", open.getStringExtra("news_id"));
    }

    @Test
    public void eachNotificationOpensItsOwnPush() throws Exception {
        app.storage.AppSettings.getInstance(context).setPushHandled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (String id : new String[]{"11", "12"}) {
            Bundle push = new Bundle();
            push.putString("gcm.n.e", "1");
            push.putString("gcm.n.title", "テスト店");
            push.putString("gcm.n.body", "お知らせ" + id);
            push.putString("app_id", "1");
            push.putString("title", "テスト店");
            push.putString("message", "お知らせ" + id);
            push.putString("user_notification_id", id);
            service.onMessageReceived(new RemoteMessage(push));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getNotification(11) != null && shadowOf(nm).getNotification(12) != null, 8000));
        Intent older = shadowOf(shadowOf(nm).getNotification(11).contentIntent).getSavedIntent();
        PushPayloadData payload = older.getParcelableExtra("PUSH_PAYLOAD_DATA");
        assertEquals("お知らせ11", payload.getMessage());
    }

    @Test
    public void aTappedPushWithNoDestinationOpensItsPage() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String page = "http://127.0.0.1:" + StubServer.PORT + "/web/first";
        Intent tap = new Intent();
        tap.putExtra("app_id", "1");
        tap.putExtra("title", "テスト店");
        tap.putExtra("message", "セール開始");
        tap.putExtra("action", "{\"type\":\"url\",\"param\":\"" + page + "\"}");
        tap.putExtra("destination", "[]");
        // what RootActivityImpl does with the intent of a tapped push
        new PushMessageHandler(activity, tap).handleIntent();
        assertTrue(AppHost.waitUntil(() -> activity.webFragment instanceof WebFragment && activity.webFragment.getView() != null
                && page.equals(shadowOf(FinderScreens.first(activity.webFragment.getView(), WebView.class)).getLastLoadedUrl()), 8000));
    }

    @Test
    public void aPushForAnotherAppIsDropped() throws Exception {
        RootActivityImpl.isLoggedIn = false;
        app.storage.AppSettings.getInstance(context).setFavoriteShopsJson("[{\"APP_ID\":1}]");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("shop@fcm.googleapis.com")
                .addData("apps_name", "他の店").addData("apps_id", "2").addData("message", "他店のお知らせ").build());
        AppHost.settle(2000);
        assertEquals(null, posted());
    }

    @Test
    public void theDeviceTokenIsRegisteredForTheUser() throws Exception {
        AppHost.launch(AppHost.launcherIntent(), 3000);
        String answer = DeviceTokenRepository.getSharedInstance().uploadDeviceToken(context, "1", "42",
                "{\"app_id\":\"1\",\"user_id\":\"42\",\"device_token\":\"tok-abc\",\"platform\":\"android\"}");
        assertTrue(answer, answer.contains("\"success\":true"));
        assertEquals("tok-abc", StubServer.endpoints(NewsEndpoints.class).deviceToken("1", "42"));
    }

    @Test
    public void theAppUpdatePingCarriesTheVersion() throws Exception {
        AppHost.launch(AppHost.launcherIntent(), 3000);
        TrackingRepository.INSTANCE.reportAppUpdate(context, "1", "42");
        NewsEndpoints.Ping ping = null;
        for (NewsEndpoints.Ping p : StubServer.endpoints(NewsEndpoints.class).pings()) {
            if (p.path.equals("/api/activation/app_update")) ping = p;
        }
        assertNotNull(ping);
        assertEquals("42", ping.params.get("user_id"));
        assertTrue(ping.params.get("os").startsWith("Android"));
    }

    @Test
    public void thePushDialogMadeAnewFromSavedStateShowsItsMessage() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // over the shop categories (the home itself is not yet made anew from saved state)
        Bundle args = new Bundle();
        args.putBoolean("memberToShop", false);
        activity.navigateTo("SettingFragment", "move_category", args);
        AppHost.settle(1000);
        PushPayloadData payload = new PushPayloadData();
        payload.setAppId("1");
        payload.setAppName("テスト店");
        payload.setTitle("テスト店");
        payload.setMessage("本日ポイント2倍");
        // what RootActivityImpl does with a push that arrives while the app is in front
        Intent received = new Intent().setType("push_notification_received").putExtra("PUSH_PAYLOAD_DATA", payload);
        new PushMessageHandler(activity, received).handleIntent();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("PushMessageDialog") != null, 5000));
        // e.g. a language change: the activity and the dialog are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        RootActivityImpl again = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        DialogFragment dialog = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("PushMessageDialog");
        assertNotNull(dialog);
        assertEquals("[テスト店]  本日ポイント2倍", ((TextView) dialog.getDialog().findViewById(R.id.message_textView)).getText().toString());
    }
}
