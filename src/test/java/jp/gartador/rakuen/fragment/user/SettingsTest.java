/*
 * Opens the settings tab through the footer's path and checks two of its rows against the stub
 * server, plus that recreation rebinds a view model to the new activity. row scrolls the
 * RecyclerView until a cell with the given text is laid out, then returns the list's direct child
 * that holds that text, which is the clickable cell. serverPushFlag asks the stub server directly
 * over HTTP for the member's data and cuts the flag out of the XML. waitForPushFlag also waits for
 * the app's loading indicator to go away, so the app's own state can be checked right after it.
 */
package jp.gartador.rakuen.fragment.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.AppSettings;
import app.widget.TextCheckCell;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.SettingsFragment;
import jp.gartador.rakuen.omiseapp.viewmodel.VerifyViewModel;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings list (footer tab): the news switch is saved on the server; the birthday is registered once. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Same wait as in AccountFlowTest, but the failure message also names whatever fragment is
     * shown instead.
     */
    static <T extends Fragment> T waitFor(RootActivityImpl activity, Class<T> type) throws Exception {
        boolean shown = AppHost.waitUntil(() -> type.isInstance(
                activity.getSupportFragmentManager().findFragmentById(R.id.container))
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null, 5000);
        assertTrue(type.getSimpleName() + " is not shown: " + activity.getSupportFragmentManager().findFragmentById(R.id.container), shown);
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The view of this type or showing this text (when text is not null) inside root. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is given, a match is cast to TextView, so type must then be TextView or a
        // subclass; with null text any view of the type matches.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Opens the settings tab the way the footer does. */
    static SettingsFragment openSettings(RootActivityImpl activity) throws Exception {
        // A button set to MOVE_SETTING goes through handleMove with the "footer" source, the same
        // path a footer tap takes.
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_SETTING;
        activity.handleMove("footer", button);
        return waitFor(activity, SettingsFragment.class);
    }

    /** The list row (cell) showing this text, scrolling the list until it is laid out. */
    static View row(View root, String text) throws Exception {
        RecyclerView list = find(root, RecyclerView.class, null);
        // The result is ignored: the scrolling loop below handles rows that are not laid out yet.
        AppHost.waitUntil(() -> find(list, TextView.class, text) != null, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View label = find(list, TextView.class, text);
            if (label != null) {
                View cell = label;
                while (cell.getParent() != list) cell = (View) cell.getParent();
                return cell;
            }
            // Scrolls one position per round, starting at 0, so a row beyond the first screen
            // comes into view; if the item count is reached without a match, the method returns
            // null.
            list.scrollToPosition(i);
            AppHost.settle(100);
        }
        return null;
    }

    /** The member's push flag as the server answers it to user_request. */
    static String serverPushFlag(RootActivityImpl activity) throws Exception {
        // The query uses the app id and the user id the app has saved in its settings, so it reads
        // the same member the app uses.
        URL url = new URL("http://127.0.0.1:" + StubServer.PORT + "/user_request/?apps_id=" + activity.appId
                + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId));
        try (InputStream in = url.openStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int at = xml.indexOf("<name>push_message_on_flag</name><value>");
            // The search string is 40 characters long (6 + 20 + 7 + 7), so the value runs from at
            // + 40 to the next '<'; for "...<value>0</value>" this gives "0". Returns null when
            // the name is absent.
            return at < 0 ? null : xml.substring(at + 40, xml.indexOf('<', at + 40));
        }
    }

    /**
     * Waits until the server holds the member's push flag and the app has read the answer too (its loading
     * indicator is gone): the server holds the flag before its answer reaches the app.
     */
    static boolean waitForPushFlag(RootActivityImpl activity, String flag, long millis) throws Exception {
        return AppHost.waitUntil(() -> {
            try {
                return flag.equals(serverPushFlag(activity))
                        && activity.findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE;
            } catch (Exception e) {
                // A failed request counts as not yet, so polling continues until the time runs
                // out.
                return false;
            }
        }, millis);
    }

    @Test
    public void newsSwitchIsSavedOnTheServer() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        SettingsFragment settings = openSettings(activity);
        TextCheckCell news = (TextCheckCell) row(settings.getView(), activity.getString(R.string.setting_app_news_text));
        assertNotNull(news);
        // The news switch starts out on.
        assertTrue(news.isChecked());

        news.performClick();
        // Turning the switch off must reach the server as "0" and also clear the flag in the app's
        // memberInfo.
        assertTrue(waitForPushFlag(activity, "0", 5000));
        assertFalse(RootActivityImpl.memberInfo.isPushMessageOn());
        assertFalse(news.isChecked());

        // the list may be drawn again after the answer: tap the row that shows now
        TextCheckCell shownNews = (TextCheckCell) row(waitFor(activity, SettingsFragment.class).getView(),
                activity.getString(R.string.setting_app_news_text));
        shownNews.performClick();
        assertTrue(waitForPushFlag(activity, "1", 10000));
        assertTrue(RootActivityImpl.memberInfo.isPushMessageOn());
    }

    @Test
    public void aBirthdayRegisteredFromTheSettingsRowIsShownWithoutTheRegisterButton() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // the row reads "誕生日登録  誕生日が登録されていません" until a birthday is registered, then "誕生日登録"
        String title = activity.getString(R.string.register_user_birthday_text);
        // The row is matched by its full label, so this finds it only while no birthday is
        // registered.
        row(openSettings(activity).getView(), title + "  " + activity.getString(R.string.not_register_user_birthday_text)).performClick();
        BirthdayRegistrationFragment page = waitFor(activity, BirthdayRegistrationFragment.class);
        AccountFlowTest.field(page, R.id.date_of_birth_input_linearLayout).setText("1992/07/15");
        AccountFlowTest.tap(page.getView().findViewById(R.id.do_register_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After registering, the page hides its register button and shows the entered date
        // read-only.
        assertTrue(AppHost.waitUntil(() -> !page.getView().findViewById(R.id.do_register_button).isShown(), 5000));
        EditText date = AccountFlowTest.field(page, R.id.date_of_birth_input_linearLayout);
        assertEquals("1992/07/15", date.getText().toString());
        assertFalse(date.isEnabled());

        AccountFlowTest.tap(page.getView().findViewById(R.id.back_button));
        // Back in settings, the row is matched by the title alone, so this passes only once the
        // not-registered text is gone.
        assertNotNull(row(waitFor(activity, SettingsFragment.class).getView(), title));
    }

    @Test
    public void theSettingsMadeAnewLetGoOfTheOldActivity() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        openSettings(activity);
        // e.g. a language change: the activity and its screens are made anew, the screen's view model is kept
        activity.recreate();
        AppHost.settle(200);
        RootActivityImpl again = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        SettingsFragment settings = waitFor(again, SettingsFragment.class);
        // Both fields are private and read by reflection; the settings fragment's verifyViewModel
        // must now hold the new activity.
        Field model = SettingsFragment.class.getDeclaredField("verifyViewModel");
        model.setAccessible(true);
        Field held = VerifyViewModel.class.getDeclaredField("activity");
        held.setAccessible(true);
        assertSame(again, held.get(model.get(settings)));
    }
}
