/*
 * Tests the My car screens against CarRoadEndpoints of the stub server. logIn opens the login
 * route, waits until exactly two EditTexts exist, types the car number and phone, and taps the
 * first clickable ImageView after them. Once cars are linked, onCard finds the card's buttons by
 * id. The reservation tests first set the start settings' reserve_url through StartEndpoints, and
 * the @After hook empties it again after every test. Other tests feed a fake result to the photo
 * picker, use the maintenance date dialog (in a month-first locale and across recreation), press
 * back before delayed builds, and cancel cars from the account-deletion screen.
 */
package app.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.myshop.FinderScreens;
import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.user.DeleteAccountFragment;
import jp.gartador.rakuen.omiseapp.viewmodel.UiState;
import jp.gartador.rakuen.omiseapp.viewmodel.DeleteUserViewModel;
import jp.gartador.rakuen.omiseapp.viewmodel.external.MycarCancelViewModel;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CarRoadEndpoints;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** My car: login with car number and phone, the car cards, reservation page and photo (images only), maintenance dates, cancel on account deletion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class MyCarTest {

    /**
     * Reassigned after every launch and every recreate, so the helpers below always reach the
     * current activity.
     */
    private RootActivityImpl activity;

    /**
     * Looks the container fragment up again on each call, so polls see screen changes.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private List<String> texts() {
        // Collects the texts of the whole activity window, not only the container fragment.
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<View> out) {
        // Adds the parent before its children, depth first, so the list follows layout order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private CarRoadEndpoints server() {
        return StubServer.endpoints(CarRoadEndpoints.class);
    }

    private String userId() {
        // The user id this app saved; the server links cars to it, and it forms part of the
        // reservation URL.
        return AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** The view with that id on the card of the only car shown. */
    private View onCard(int id) {
        List<View> all = new ArrayList<>();
        collect(shown().getView(), all);
        return all.stream().filter(v -> v.getId() == id).findFirst().orElse(null);
    }

    /** Opens the maintenance history of car C1 as its card's history button does. */
    private void openHistory() {
        // CAR_ID C1 makes the saved dates use keys ending in C1, such as DATE_WASHER_MYCAR_C1
        // below. POSITION 0 is the first card.
        Bundle b = new Bundle();
        b.putString("CAR_ID", "C1");
        b.putInt("POSITION", 0);
        activity.navigateTo("MyCarDataAdapter", "move_history_car", b);
    }

    /** Opens the login screen as the My car screen's add button does, types and taps the next button. */
    private void logIn(String carNumber, String phone) throws Exception {
        activity.navigateTo("", "move_mycar_login", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MycarLoginFragment, 5000));
        List<View> all = new ArrayList<>();
        // The inputs are built after the fragment appears, so the tree is collected again on each
        // poll. When the wait ends, all holds that last snapshot.
        assertTrue(AppHost.waitUntil(() -> {
            all.clear();
            collect(shown().getView(), all);
            return all.stream().filter(v -> v instanceof EditText).count() == 2;
        }, 5000));
        List<EditText> inputs = new ArrayList<>();
        View next = null;
        // Once both inputs are seen, the first clickable ImageView after them becomes next;
        // clickable images before the inputs are skipped.
        for (View v : all) {
            if (v instanceof EditText) inputs.add((EditText) v);
            else if (inputs.size() == 2 && next == null && v instanceof ImageView && v.hasOnClickListeners()) next = v;
        }
        inputs.get(0).setText(carNumber);
        inputs.get(1).setText(phone);
        next.performClick();
    }

    @Test
    public void loginShowsTheCarsOfThatNumberAndPhone() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Two cars with different numbers and phones; only the one that matches both typed values
        // may be shown and linked.
        server().registerCar("品川500あ1234", "090-1111-2222", "トヨタ", "プリウス", "2019-04-01", "2027-04-30", "ゴールド");
        server().registerCar("品川500い9999", "090-3333-4444", "ホンダ", "フィット", "2020-01-01", "2026-12-31", "");
        // Only the last four digits of the registered number are typed, and the matching car is
        // found.
        logIn("1234", "09011112222"); // the phone field takes 11 characters
        // The failure message shows the user id and the last request the server saw, to help when
        // the data screen never appears.
        assertTrue("user " + userId() + " " + server().lastMyCarRequest(), AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment, 8000));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("プリウス"), 8000));
        assertTrue(texts().contains("トヨタ"));
        // The second car shares no typed value, so its model name must be absent.
        assertTrue(!texts().contains("フィット"));
        // Login links exactly one car to this user on the server.
        assertEquals(1, server().linkedCars(userId()).size());
    }

    @Test
    public void aWrongPhoneShowsTheErrorAndKeepsTheForm() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerCar("品川500あ5678", "090-1111-2222", "日産", "ノート", "2019-04-01", "2027-04-30", "");
        // The number matches but the phone does not, so the error shows, the form stays and no car
        // is linked.
        logIn("5678", "090-0000-0000");
        assertTrue(AppHost.waitUntil(() -> ((MycarLoginFragment) shown()).errorText.getVisibility() == View.VISIBLE, 8000));
        assertTrue(server().linkedCars(userId()).isEmpty());
    }

    /**
     * The reservation base that the stub server serves; the tests expect the card to open it with
     * members and cars query parameters.
     */
    private static final String RESERVATION = "http://127.0.0.1:18480/mycar/reservation";

    /** Starts the app with the settings' reserve_url set (noReservePage clears it again). */
    private void launchWithAReservePage() throws Exception {
        // The server is started before its start-settings endpoint is changed, and both happen
        // before launch, so the app starts with reserve_url set.
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app("1").reserveUrl = RESERVATION;
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    @After
    public void noReservePage() throws Exception {
        // Runs after every test, so a reserve_url set by one test is not seen by the next.
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app("1").reserveUrl = "";
    }

    @Test
    public void theReservationButtonOpensTheReservationPageOfThatCar() throws Exception {
        launchWithAReservePage();
        // registerCar returns the car id, which the expected URL uses.
        String carId = server().registerCar("品川500え2222", "070-1234-5678", "スバル", "インプレッサ", "2021-05-01", "2027-05-31", "");
        logIn("2222", "07012345678");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment && onCard(R.id.img_button_reservation) != null, 8000));
        onCard(R.id.img_button_reservation).performClick();
        // Built as base, then ?members= with the saved user id, then &cars= with the car id. For
        // user u and car c it is the base followed by ?members=u&cars=c.
        String page = RESERVATION + "?members=" + userId() + "&cars=" + carId;
        // webView is null until the web screen builds it. The URL is read from the Robolectric
        // shadow's last loaded URL.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarWebFragment && ((MyCarWebFragment) shown()).webView != null
                && page.equals(shadowOf(((MyCarWebFragment) shown()).webView).getLastLoadedUrl()), 8000));
    }

    @Test
    public void theReservationPageIsNotContinuedPastACertificateError() throws Exception {
        launchWithAReservePage();
        server().registerCar("品川500さ5555", "070-5555-6666", "ダイハツ", "タント", "2021-07-01", "2027-07-31", "");
        logIn("5555", "07055556666");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment && onCard(R.id.img_button_reservation) != null, 8000));
        onCard(R.id.img_button_reservation).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarWebFragment && ((MyCarWebFragment) shown()).webView != null, 8000));
        // The shared helper reports whether this WebView goes on past a certificate error, and it
        // must not.
        assertFalse(FinderScreens.proceedsPastACertificateError(((MyCarWebFragment) shown()).webView));
    }

    @Test
    public void afterTheCarsPopUpIsClosedWithBackTheCardsButtonsWorkAgain() throws Exception {
        launchWithAReservePage();
        server().registerCar("品川500か4444", "070-4444-5555", "マツダ", "デミオ", "2021-06-01", "2027-06-30", "");
        logIn("4444", "07044445555");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment && onCard(R.id.img_button_close) != null, 8000));
        // The close button on the card opens a dialog fragment tagged "Tag".
        onCard(R.id.img_button_close).performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MyCarDialogFragment, 5000));
        // the back key cancels the pop-up
        ((MyCarDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog().onBackPressed();
        // Waits until the dialog fragment is gone from the manager before the card is used again.
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") == null, 5000));
        // With the pop-up gone, the card's reservation button must still open the web screen.
        onCard(R.id.img_button_reservation).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarWebFragment, 8000));
    }

    @Test
    public void aPickedPdfIsRefusedAndAPickedPhotoShowsOnTheCarsCard() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerCar("品川500お3333", "070-2222-3333", "スズキ", "スイフト", "2020-02-01", "2026-10-31", "");
        logIn("3333", "07022223333");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment && onCard(R.id.img_noimage) != null, 8000));
        // Tapping the placeholder image starts a content picker for a result. The shadow hands
        // back that intent, so the reply can go to the same request.
        onCard(R.id.img_noimage).performClick();
        AppHost.settle(100);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A file in the cache dir whose bytes begin with a PDF header stands for a non-image pick.
        File pdf = new File(activity.getCacheDir(), "manual.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4\n".getBytes());
        }
        // Returned as if the user had picked that file in the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        AppHost.settle(100);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal must show this whole message.
        assertEquals("画像ファイル（jpg、jpeg、png）を選択してください。", shadowOf(refusal).getMessage().toString());
        // The refusal is closed before the second pick, so the card can take another tap.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        onCard(R.id.img_noimage).performClick();
        AppHost.settle(100);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        int colour = Color.rgb(30, 160, 90);
        File photo = new File(activity.getCacheDir(), "car.png");
        // A 40×30 bitmap of one colour. Any pixel the card shows, after any scaling, has that
        // colour, so checking the centre pixel is enough.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(AppHost.waitUntil(() -> {
            // onCard can be null while the card rebuilds, and the drawable is not a BitmapDrawable
            // until the photo is loaded, so both cases count as "not yet".
            Drawable d = onCard(R.id.img_noimage) == null ? null : ((ImageView) onCard(R.id.img_noimage)).getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap shown = ((BitmapDrawable) d).getBitmap();
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == colour;
        }, 8000));
    }

    @Test
    public void aMaintenanceDatePickedIsSavedAndShown() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // No login is needed; the history of car C1 is opened directly.
        openHistory();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarMaintenanceHistoryFragment, 5000));
        // The washer row's label shows that the rows have been built.
        assertTrue(AppHost.waitUntil(() -> texts().contains(activity.getString(R.string.text_washer_service_mycar)), 8000));
        // the calendar icon of the first row (washer) opens the date picker
        assertTrue(AppHost.waitUntil(() -> ((MyCarMaintenanceHistoryFragment) shown()).washerImage != null, 5000));
        ((MyCarMaintenanceHistoryFragment) shown()).washerImage.performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MaintenanceDateDialog, 5000));
        MaintenanceDateDialog dialog = (MaintenanceDateDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // what the picker reports when the user sets 9 March 2026
        dialog.onDateSet(null, 2026, 2, 9);
        AppHost.settle(300);
        // The date is saved under the row name plus the car id, year first under the ja qualifier.
        assertEquals("2026/03/09", AppSettings.getInstance(activity).getMaintenanceDate("DATE_WASHER_MYCAR_C1"));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("2026/03/09"), 5000));
    }

    @Test
    public void aMonthFirstDateReopensAtThatDate() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        openHistory();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarMaintenanceHistoryFragment, 5000));
        assertTrue(AppHost.waitUntil(() -> ((MyCarMaintenanceHistoryFragment) shown()).washerImage != null, 8000));
        MyCarMaintenanceHistoryFragment history = (MyCarMaintenanceHistoryFragment) shown();
        history.washerImage.performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MaintenanceDateDialog, 5000));
        MaintenanceDateDialog dialog = (MaintenanceDateDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // The default locale is set to US to get month-first text, and finally restores the old
        // one so later tests keep their locale.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // 9 March 2026 is written month first, then the shown date is tapped to change it
            dialog.onDateSet(null, 2026, 2, 9);
            // Dismissing the first dialog lets the next lookup of "Tag" find a new instance.
            dialog.dismiss();
            AppHost.settle(300);
            // Under US the saved text is month/day/year.
            assertEquals("03/09/2026", AppSettings.getInstance(activity).getMaintenanceDate("DATE_WASHER_MYCAR_C1"));
            // Tapping the shown date opens the picker again, and the picker must read the
            // month-first text back correctly. Read day first, "03/09" would give day 3 and month
            // index 8 instead.
            history.washerText.performClick();
            assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MaintenanceDateDialog
                    && activity.getSupportFragmentManager().findFragmentByTag("Tag") != dialog, 5000));
            DatePicker picker = ((DatePickerDialog) ((MaintenanceDateDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).getDialog()).getDatePicker();
            // Compared as year-month-day with the zero-based month, so 2 is the third month.
            assertEquals("2026-2-9", picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aDateDialogMadeAnewFromSavedStateSavesThePickedDate() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        openHistory();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarMaintenanceHistoryFragment
                && ((MyCarMaintenanceHistoryFragment) shown()).washerImage != null, 8000));
        ((MyCarMaintenanceHistoryFragment) shown()).washerImage.performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MaintenanceDateDialog, 5000));
        // e.g. a rotation: the activity, the history and the open dialog are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // Waits for the recreated dialog and the rebuilt history screen together, so the date set
        // next has a screen to reach.
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof MaintenanceDateDialog
                && shown() instanceof MyCarMaintenanceHistoryFragment && ((MyCarMaintenanceHistoryFragment) shown()).washerImage != null, 8000));
        ((MaintenanceDateDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag")).onDateSet(null, 2026, 2, 9);
        AppHost.settle(300);
        assertEquals("2026/03/09", AppSettings.getInstance(activity).getMaintenanceDate("DATE_WASHER_MYCAR_C1"));
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("2026/03/09"), 5000));
    }

    @Test
    public void leavingTheMaintenanceHistoryAtOnceLeavesTheAppRunning() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Remembers the screen in place before the history opens; back must return to exactly this
        // instance.
        Fragment before = shown();
        openHistory();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarMaintenanceHistoryFragment && shown().getView() != null, 5000));
        // back before the history's build, 700 ms after the view, has run
        activity.onBackPressed();
        // Waits past the delayed build, so anything it scheduled has run before the check.
        AppHost.settle(1000);
        assertTrue(shown() == before);
    }

    @Test
    public void leavingTheLoginAtOnceLeavesTheAppRunning() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Kept for the same identity check after back on the login screen.
        Fragment before = shown();
        activity.navigateTo("", "move_mycar_login", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MycarLoginFragment && shown().getView() != null, 5000));
        // back before the form's build, 700 ms after the view, has run
        activity.onBackPressed();
        AppHost.settle(1000);
        assertTrue(shown() == before);
    }

    @Test
    public void leavingMyCarAtOnceLeavesTheAppRunning() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerCar("品川500え2222", "090-7777-8888", "スズキ", "スイフト", "2019-04-01", "2027-04-30", "");
        logIn("2222", "09077778888");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment && shown().getView() != null, 8000));
        // back before the cars' build, 400 ms after the view, has run
        activity.onBackPressed();
        AppHost.settle(1000);
        // Checks only that My car was left, not which screen replaced it.
        assertTrue(!(shown() instanceof MyCarDataFragment));
    }

    @Test
    public void accountDeletionCancelsEveryLinkedCar() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerCar("品川500う1111", "080-5555-6666", "マツダ", "デミオ", "2018-04-01", "2026-09-30", "");
        logIn("1111", "08055556666");
        // Waits until login has linked the car, so the cancel has something to remove.
        assertTrue(AppHost.waitUntil(() -> server().linkedCars(userId()).size() == 1, 8000));
        // the cancel runs from the account-deletion screen; the My car pager shares the car list it
        // empties, so that screen is left first
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MyCarDataFragment, 8000));
        activity.navigateTo("", "move_user_account_delete", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof DeleteAccountFragment, 8000));
        // A new view model, given the current activity, cancels every car linked to this user for
        // this app. The test watches its state flow until the value is the Completed singleton.
        MycarCancelViewModel vm = new MycarCancelViewModel(activity);
        vm.cancelMycar(activity.appId, userId());
        assertTrue(AppHost.waitUntil(() -> vm.getStateFlow().getValue() == UiState.Completed.INSTANCE, 8000));
        // After completion the server lists no linked cars for the user.
        assertTrue(server().linkedCars(userId()).isEmpty());
    }

    @Test
    public void theAccountDeletionMadeAnewLetsGoOfTheOldActivity() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // the linked-app option, under which the deletion screen makes its car-cancel view model
        RootActivityImpl.appConfig2.optionAvailable = RootActivityImpl.appConfig2.optionEnabled = true;
        // appConfig2 is static and shared with other tests, so the finally block turns both flags
        // off again even if an assertion fails.
        try {
            activity.navigateTo("", "move_user_account_delete", null);
            assertTrue(AppHost.waitUntil(() -> shown() instanceof DeleteAccountFragment, 8000));
            // e.g. a language change: the activity and its screens are made anew, the screen's view model is kept
            activity.recreate();
            AppHost.settle(200);
            activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
            assertTrue(AppHost.waitUntil(() -> shown() instanceof DeleteAccountFragment, 8000));
            // Reads private fields by reflection to check that each view model kept across
            // recreation now holds the new resumed activity.
            Field model = DeleteAccountFragment.class.getDeclaredField("externalViewModel");
            model.setAccessible(true);
            Field held = MycarCancelViewModel.class.getDeclaredField("rootActivity");
            held.setAccessible(true);
            // assertSame compares identity, so a view model still holding the destroyed activity
            // fails here.
            assertSame(activity, held.get(model.get(shown())));
            model = DeleteAccountFragment.class.getDeclaredField("opinionViewModel");
            model.setAccessible(true);
            // The same check for the second view model, whose activity is held in its field named
            // activity.
            held = DeleteUserViewModel.class.getDeclaredField("activity");
            held.setAccessible(true);
            assertSame(activity, held.get(model.get(shown())));
        } finally {
            RootActivityImpl.appConfig2.optionAvailable = RootActivityImpl.appConfig2.optionEnabled = false;
        }
    }
}
