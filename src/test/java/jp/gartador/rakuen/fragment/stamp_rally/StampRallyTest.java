/*
 * Robolectric tests of the stamp rally screens against the StubServer stamp endpoints. They cover
 * the event list, an event's three tabs (overview, spot grid, map) and getting a stamp by keyword
 * or QR code. setUp resets the server and seeds event 1 with two spots, plus an event 2 that has
 * already ended. openEvent and openFirstSpot then walk from the list into an event and into its
 * first spot. Views are found across every window, including dialogs, through rootViews. withText
 * and withId skip views that are not shown, so selecting a tab changes which view they return. tap
 * also drives the click animation to its end, because the app's buttons act only when that
 * animation ends.
 */
package jp.gartador.rakuen.fragment.stamp_rally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.cache.BitmapMemoryCache;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StampEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stamp rally: the event list, the event's tabs (overview, spot grid, map) and getting a stamp. */
@RunWith(RobolectricTestRunner.class)
public class StampRallyTest {

    /**
     * Set in setUp before any server seeding, and read by every helper.
     */
    private RootActivityImpl activity;
    /**
     * String forms of the values addSpot returns for event 1's spots; the map test uses them as
     * BitmapMemoryCache keys.
     */
    private final List<String> spotImages = new ArrayList<>();

    private StampEndpoints server() {
        return StubServer.endpoints(StampEndpoints.class);
    }

    /**
     * Texts from the activity's whole decor view. It is used only in failure messages and does not
     * cover dialog windows.
     */
    private List<String> texts() {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A tap, run through the click animation that debounced buttons wait for. */
    private static void tap(View view) {
        // performClick starts the click animation. The loop below moves the animation clock
        // forward 10,000 ms per step, up to ten steps, until hasEnded is true, so the
        // end-of-animation action runs.
        view.performClick();
        Animation animation = view.getAnimation();
        if (animation == null) return;
        Transformation t = new Transformation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        for (int i = 0; i < 10 && !animation.hasEnded(); i++) {
            now += 10_000;
            animation.getTransformation(now, t);
        }
    }

    /**
     * A depth-first, pre-order walk that adds every view under v, including v itself, to out.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        // The views are collected anew on each call, so views added or removed since the last poll
        // are reflected.
        for (android.view.View root : rootViews()) collect(root, all);
        return all;
    }

    /** The activity's window and every dialog window. */
    private List<View> rootViews() {
        List<View> roots = new ArrayList<>();
        // WindowManagerGlobal lists every root view by name, which reaches dialog windows that the
        // decor view does not.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) roots.add(windows.getRootView(name));
        return roots;
    }

    private View withText(String text) {
        // contentEquals compares against the CharSequence as it is. isShown excludes views under a
        // hidden ancestor, such as an unselected tab. The first match in walk order wins.
        for (View v : views()) if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    private View withId(int id) {
        // Returns the first shown view with this id. For a list this is its first visible row or
        // cell.
        for (View v : views()) if (v.getId() == id && v.isShown()) return v;
        return null;
    }

    /** A tap on one of the event's tabs (0 overview, 1 stamps, 2 map). */
    private void selectTab(int index) {
        ((com.google.android.material.tabs.TabLayout) withId(R.id.tab_layout)).getTabAt(index).select();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh launch and a reset server, so no stamps or events carry
        // over between tests.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().reset();
        server().addEvent(1, "春のスタンプラリー", "3店舗を巡ろう", "2026-03-01 10:00:00", "2099-03-31 18:00:00",
                "雨天決行", "00:00:00", "23:59:59", 100);
        // Spot 11 of event 1 is seeded with keyword "さくら" and coordinates 35.681, 139.767. Those
        // coordinates come back in the map and route tests, and that keyword gets the stamp.
        spotImages.add(String.valueOf(server().addSpot(1, 11, "駅前店", "駅の前", null, "さくら", 35.681, 139.767)));
        spotImages.add(String.valueOf(server().addSpot(1, 12, "本店", "公園の横", null, "もみじ", 35.690, 139.700)));
        // Event 2's period lies wholly before event 1's and has already ended, so the list shows
        // it second and marks it ended.
        server().addEvent(2, "去年のスタンプラリー", "終了しました", "2025-03-01 10:00:00", "2025-03-31 18:00:00",
                "", "00:00:00", "23:59:59", 0);
    }

    private StampRallyFragment2 openEvent() throws Exception {
        // Passing null arguments opens the list with no event preselected.
        activity.navigateTo("", "move_stamp_rally_list", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof StampRallyListFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> withText("春のスタンプラリー") != null, 8000));
        // This taps the first visible list card. Since the list is newest first, that is the most
        // recent event: event 1 here, or event 3 in the QR test.
        tap(withId(R.id.cv_stamp_rally_list));
        // The event's tabbed screen replaces the list in the container.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof StampRallyFragment2, 8000));
        return (StampRallyFragment2) shown();
    }

    /** The event's stamp tab, and the detail of its first spot (named name). */
    private void openFirstSpot(String name) throws Exception {
        openEvent();
        // The spot grid has to be selected before its images are shown and can be found.
        selectTab(1);
        assertTrue(AppHost.waitUntil(() -> withText(name) != null, 8000));
        // Taps the first shown spot image in the grid, which opens that spot's detail.
        tap(withId(R.id.iv_stamp_rally));
        // The detail is ready when its get-stamp button text is shown.
        assertTrue(AppHost.waitUntil(() -> withText("スタンプを獲得する！") != null, 8000));
    }

    @Test
    public void theListShowsTheEventsNewestFirstAndMarksEndedOnes() throws Exception {
        activity.navigateTo("", "move_stamp_rally_list", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof StampRallyListFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> withText("去年のスタンプラリー") != null, 8000));
        RecyclerView list = (RecyclerView) withId(R.id.rv_stamp_list);
        // Both events are listed, including the ended one.
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("春のスタンプラリー", ((TextView) first.findViewById(R.id.tv_title_stamp_list)).getText().toString());
        // The list shows only the dates of the start and end, in yyyy/MM/dd form, with the times
        // dropped.
        assertEquals("有効期限：2026/03/01 - 2099/03/31", ((TextView) first.findViewById(R.id.tv_date_time_stamp_list)).getText().toString());
        // the ended event carries the "ended" overlay, the running one does not
        assertEquals(View.GONE, first.findViewById(R.id.rl_period_stamp_list).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.rl_period_stamp_list).getVisibility());
    }

    @Test
    public void theEventTabsShowTheOverviewTheSpotsAndOneMarkerPerSpot() throws Exception {
        StampRallyFragment2 tabs = openEvent();
        selectTab(0);
        // The overview tab writes month and day without leading zeros and shows the daily hours as
        // H:mm, so "00:00:00" becomes "0:00".
        assertTrue(texts().toString(), AppHost.waitUntil(() -> withText("開催期間 : 2026/3/1 - 2099/3/31") != null, 8000));
        assertNotNull(withText("営業時間 : 0:00 - 23:59"));
        // the stamp tab: a grid of the spots with the count got
        selectTab(1);
        assertTrue(texts().toString(), AppHost.waitUntil(() -> withText("駅前店") != null && withText("本店") != null, 8000));
        // No stamps have been got yet, so the count is 0 against the two spots in event 1.
        assertEquals("0", ((TextView) withId(R.id.tv_count_spot_id_list_stamp_rally)).getText().toString());
        assertEquals("/2", ((TextView) withId(R.id.tv_max_spot_id_list_stamp_rally)).getText().toString());
        // the map tab: one marker per spot, at the spot. The grid and the map ask for the same spot
        // images under the same loader id, and the later request replaces the earlier one
        // (PalletImageLoader), so either may miss an image on this first visit. The map is read on
        // a second visit, once the images are cached.
        assertTrue(AppHost.waitUntil(() -> spotImages.stream().allMatch(BitmapMemoryCache::contains), 8000));
        openEvent();
        selectTab(2);
        assertTrue(AppHost.waitUntil(() -> withId(R.id.map_view) != null, 8000));
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) withId(R.id.map_view)).getMapAsync(map::set);
        // Two markers, one for each of event 1's two spots.
        assertTrue(AppHost.waitUntil(() -> map.get() != null && map.get().getMarkers().size() == 2, 8000));
        List<Double> latitudes = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map.get().getMarkers()) latitudes.add(m.getPosition().latitude);
        // The latitudes are compared exactly with the values passed to addSpot.
        assertTrue(latitudes.toString(), latitudes.contains(35.681) && latitudes.contains(35.690));
    }

    @Test
    public void aKeywordGetsTheSpotsStampOnceAndAWrongOneIsRefused() throws Exception {
        openFirstSpot("駅前店");
        // The spot's description is shown in the detail.
        assertNotNull(withText("駅の前"));

        // a wrong keyword: the server refuses and the spot stays without its stamp
        tap(withText("スタンプを獲得する！"));
        // Tapping the button for this keyword spot opens the keyword entry field.
        assertTrue(AppHost.waitUntil(() -> withId(R.id.edtKeyWordValidateQR) != null, 8000));
        ((EditText) withId(R.id.edtKeyWordValidateQR)).setText("ちがう");
        tap(withId(R.id.tv_ok_keyword_validate_qr));
        // A fixed wait is used because a refused keyword leaves nothing to poll for.
        AppHost.settle(2000);
        assertFalse(server().isGot(11));

        // the right keyword gets it, and the spot shows it as got
        ((EditText) withId(R.id.edtKeyWordValidateQR)).setText("さくら");
        tap(withId(R.id.tv_ok_keyword_validate_qr));
        assertTrue(AppHost.waitUntil(() -> server().isGot(11), 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> withText("「駅前店」のスタンプを獲得しました。") != null, 8000));
        // Getting spot 11 leaves spot 12 without its stamp.
        assertFalse(server().isGot(12));
    }

    @Test
    public void theSpotsRouteGuideOpensTheMapAppAtTheSpot() throws Exception {
        openFirstSpot("駅前店");
        // Clears intents already started, so the next read returns the one this tap starts.
        shadowOf(activity).clearNextStartedActivities();
        tap(withText("ルート案内"));
        AppHost.settle(500);
        // the spot's place goes to the map app; the event stays (no map screen that fetches event 0 and fails)
        assertEquals("geo:35.681,139.767?q=35.681,139.767(%E9%A7%85%E5%89%8D%E5%BA%97)",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(String.valueOf(shown()), shown() instanceof StampRallyFragment2);
    }

    @Test
    public void aQrCodeGetsTheSpotsStampAndAnotherCodeIsRefused() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Event 3 is newer than the events seeded in setUp, so openFirstSpot opens it from the top
        // of the list.
        server().addEvent(3, "QRラリー", "QRを読もう", "2026-04-01 10:00:00", "2099-04-30 18:00:00",
                "", "00:00:00", "23:59:59", 0);
        // Spot 31 has the QR value "hash-31", no keyword and no coordinates, so its button opens
        // the scanner.
        server().addSpot(3, 31, "北口店", "北口の前", "hash-31", null, null, null);
        openFirstSpot("北口店");
        tap(withText("スタンプを獲得する！"));
        // The scanner is on screen once its qrcode_background view is shown.
        assertTrue(AppHost.waitUntil(() -> withId(R.id.qrcode_background) != null, 8000));
        AppHost.settle(500);

        // another code: the server refuses it and the scanner says so
        ProcessCameraProvider.supplyFrame(qr("hash-99"));
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000));
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal shows the dialog_qrcode_exist_error message.
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error), shadowOf(refused).getMessage().toString());
        assertFalse(server().isGot(31));
        // Closing the refusal returns to the scanner, which then reads the next frame.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);

        // the spot's code gets its stamp, and the stamp dialog shows it
        ProcessCameraProvider.supplyFrame(qr("hash-31"));
        assertTrue(AppHost.waitUntil(() -> server().isGot(31), 8000));
        // imgStampIcon appears in the dialog that confirms the stamp.
        assertTrue(AppHost.waitUntil(() -> withId(R.id.imgStampIcon) != null, 8000));
        // its OK goes back to the spots and shows the spot's reward dialog
        withId(R.id.btnOk).performClick();
        // tvExpirationInformation marks the spot's reward dialog.
        assertTrue(AppHost.waitUntil(() -> withId(R.id.tvExpirationInformation) != null, 8000));
        assertEquals("北口店", ((TextView) withId(R.id.tvTitle)).getText().toString());
    }

    /**
     * Renders the text as a 300x300 QR bitmap, one black or white pixel per module, to be fed to
     * the scanner as a camera frame.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }
}
