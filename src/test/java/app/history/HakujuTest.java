/*
 * Tests the Hakuju membership screens, which are opened with a MOVE_H2HAKUJU navigation button,
 * against the HakujuEndpoints and ShopEndpoints of the stub server. After every test, reset
 * empties both endpoints. waitFor finds screens through activity.currentFragment and gives each
 * screen time to finish its delayed build. buttons() finds tap targets by position: it lists the
 * clickable ImageViews in layout order, so indexes 0 and 1 depend on each layout. The tests cover
 * registration with a zip-code address lookup, failed and successful login, the point card and its
 * history list, a drop-down dialog across activity recreation, and leaving each screen before its
 * build.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.TopFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.HakujuEndpoints;
import jp.gartador.rakuen.stub.ShopEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;
import navigation.SettingsDialog;

/** Hakuju membership (MOVE_H2HAKUJU): registration, login, point card and its history. */
@RunWith(RobolectricTestRunner.class)
public class HakujuTest {
    /**
     * Replaced by the newly resumed activity in the recreation test, so the helpers read it
     * through this field rather than keeping their own copy.
     */
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh launch; it seeds the stub server before opening the Hakuju
        // screens.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    @After
    public void reset() {
        // Removes the members and history added by a test and the shop categories of this app id,
        // so seeded data cannot reach the next test.
        server().clear();
        StubServer.endpoints(ShopEndpoints.class).clear(activity.appId);
    }

    private static HakujuEndpoints server() {
        return StubServer.endpoints(HakujuEndpoints.class);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        // Polls for up to 8 s until the fragment is of that type and has a view.
        assertTrue("not shown: " + type.getSimpleName(), AppHost.waitUntil(() -> type.isInstance(activity.currentFragment)
                && activity.currentFragment.getView() != null, 8000));
        // The extra 700 ms outlasts the 400 ms build the comments below give, so callers can use
        // the screen's fields right away.
        AppHost.settle(700);
        return type.cast(activity.currentFragment);
    }

    private LoginHakujuFragment openLogin() throws Exception {
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_H2HAKUJU;
        // Uses the same route the menu entry uses. Callers that must act before the build call
        // handleMove directly instead.
        activity.handleMove("h2hakuju", button);
        return waitFor(LoginHakujuFragment.class);
    }

    /** The tappable images of a screen (its buttons), in layout order. */
    private static List<ImageView> buttons(View v) {
        List<ImageView> out = new ArrayList<>();
        // Checks a view before its children, so the result is in depth-first layout order, which
        // the tests index into.
        if (v instanceof ImageView && v.hasOnClickListeners()) out.add((ImageView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(buttons(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Taps a drop-down box and picks a line of the list it opens. */
    private void pick(View box, int position) throws Exception {
        // Opens the list dialog, which is looked up by the "spinner" tag. The first settle lets
        // the dialog appear; the second lets the picked line reach the form.
        box.performClick();
        AppHost.settle(300);
        SettingsDialog dialog = (SettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("spinner");
        ListView list = dialog.getDialog().findViewById(R.id.listView1);
        // Performs an item click at this position on the dialog's list, as a tap on that line
        // would; position 0 is the first line.
        list.performItemClick(null, position, 0);
        AppHost.settle(300);
    }

    @Test
    public void aMemberRegistersWithTheAddressOfTheirZipCode() throws Exception {
        ShopEndpoints shops = StubServer.endpoints(ShopEndpoints.class);
        shops.addCategory(activity.appId, 13, "東京都");
        shops.addShop(activity.appId, 13, "白寿 銀座店", 35.67, 139.76);
        LoginHakujuFragment login = openLogin();
        // Index 1 of the login screen's buttons is taken as the way to registration; the login
        // test uses index 0 to submit.
        buttons(login.getView()).get(1).performClick();

        RegisterHakujuFragment form = waitFor(RegisterHakujuFragment.class);
        form.nameInput.setText("白寿 太郎");
        form.kanaInput.setText("ハクジュ タロウ");
        form.zipInput.setText("1000001");
        // Goes two levels up from the zip input to its row, so index 0 is the lookup button beside
        // it and other buttons on the form cannot shift that index.
        ViewGroup zipRow = (ViewGroup) form.zipInput.getParent().getParent();
        buttons(zipRow).get(0).performClick();
        // The address is filled in by the lookup after the tap, so it is polled instead of read at
        // once.
        assertTrue(AppHost.waitUntil(() -> form.addressInput.getText().toString().equals("東京都千代田区千代田"), 5000));
        form.homeInput.setText("1-1");
        form.phoneInput.setText("090-1234-5678");
        pick((View) form.genderText.getParent(), 0);
        pick((View) form.prefectureText.getParent(), 0);
        pick((View) form.shopText.getParent(), 0);
        View agreement = (View) form.agreementCheckImage.getParent();
        agreement.performClick();
        // The agreement row's grandparent is the form layout. The view right after the row's
        // container is tapped as the submit button.
        ViewGroup formLayout = (ViewGroup) agreement.getParent().getParent();
        formLayout.getChildAt(formLayout.indexOfChild((View) agreement.getParent()) + 1).performClick();

        ConfirmRegisterHakujuFragment confirm = waitFor(ConfirmRegisterHakujuFragment.class);
        buttons(confirm.getView()).get(0).performClick();
        RegisterCompleteHakujuFragment done = waitFor(RegisterCompleteHakujuFragment.class);

        // lastMember holds what the stub server received, so these checks cover the request built
        // from the form. The complete screen must show the id that the server assigned.
        HakujuEndpoints.Member member = server().lastMember();
        assertEquals("白寿 太郎", member.values.get("Name"));
        assertEquals("1", member.values.get("Gender"));
        assertEquals("東京都千代田区千代田", member.values.get("Address"));
        assertEquals("東京都", member.values.get("Category"));
        assertEquals("白寿 銀座店", member.values.get("Shop"));
        assertTrue(AppHost.texts(done.getView()).contains(member.id));
    }

    @Test
    public void anOpenDropDownListMadeAnewFromSavedStateCloses() throws Exception {
        LoginHakujuFragment login = openLogin();
        buttons(login.getView()).get(1).performClick();
        RegisterHakujuFragment form = waitFor(RegisterHakujuFragment.class);
        ((View) form.genderText.getParent()).performClick();
        AppHost.settle(300);
        // e.g. a rotation while the list is open: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // recreate builds a new activity object; the resumed one is taken from the lifecycle
        // monitor, and the old reference is not used again.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        // Passes once the registration screen is back in the container and no dialog tagged
        // "spinner" is left.
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterHakujuFragment
                && activity.getSupportFragmentManager().findFragmentByTag("spinner") == null, 8000));
    }

    @Test
    public void leavingTheLoginAtOnceReturnsToTheHome() throws Exception {
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_H2HAKUJU;
        activity.handleMove("h2hakuju", button);
        // Waits for the view only, with no settle, so the back press lands before the login form's
        // build.
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof LoginHakujuFragment
                && activity.currentFragment.getView() != null, 8000));
        // back before the login form is built (it is built 400 ms after the view)
        activity.onBackPressed();
        AppHost.settle(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TopFragment);
    }

    @Test
    public void leavingTheRegistrationFormAtOnceLeavesTheAppRunning() throws Exception {
        LoginHakujuFragment login = openLogin();
        buttons(login.getView()).get(1).performClick();
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof RegisterHakujuFragment
                && activity.currentFragment.getView() != null, 8000));
        // back before the form is built (it is built 400 ms after the view)
        activity.navigateTo("", "page_back", null);
        AppHost.settle(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginHakujuFragment);
    }

    @Test
    public void aMemberLogsInWithTheirPhoneAndSeesTheirPointsAndHistory() throws Exception {
        HakujuEndpoints.Member member = server().addMember("白寿 花子", "080-1111-2222");
        // The history has type 1 for 500 and type 2 for 120. The card must show 380 = 500 − 120,
        // so type 1 adds points and type 2 takes them away.
        server().addHistory(member.id, "2024/05/01", 1, 500);
        server().addHistory(member.id, "2024/05/10", 2, 120);
        LoginHakujuFragment login = openLogin();
        login.memberIdInput.setText(member.id);
        // These digits differ from the registered phone, so login fails: the error frame shows the
        // string resource and the login screen stays.
        login.memberPhoneInput.setText("08099998888");
        buttons(login.getView()).get(0).performClick();
        assertTrue(AppHost.waitUntil(() -> login.loginErrorFrame.getVisibility() == View.VISIBLE, 5000));
        assertEquals(activity.getString(R.string.hakuju_login_error), login.loginError.getText().toString());
        assertTrue(activity.currentFragment instanceof LoginHakujuFragment);

        // These are the registered phone's digits without hyphens, and login succeeds, so hyphens
        // in the stored number do not stop a match.
        login.memberPhoneInput.setText("08011112222");
        buttons(login.getView()).get(0).performClick();
        PointCardHakujuFragment card = waitFor(PointCardHakujuFragment.class);
        assertTrue(AppHost.texts(card.getView()).contains("380"));
        // On success the member id is saved under "hakuju_id_" plus the app id, so each app keeps
        // its own member.
        assertEquals(member.id, AppSettings.getInstance(activity).getString("hakuju_id_" + activity.appId));

        // The card's first button is taken as the entry to the history.
        buttons(card.getView()).get(0).performClick();
        HistoryHakujuFragment history = waitFor(HistoryHakujuFragment.class);
        ListAdapter rows = findList(history.getView()).getAdapter();
        // Rows run newest first: the entry seeded second is row 0.
        assertEquals(2, rows.getCount());
        assertEquals(List.of("2024/05/10", "利用", "120"), AppHost.texts(rows.getView(0, null, null)));
        assertEquals(List.of("2024/05/01", "加算", "500"), AppHost.texts(rows.getView(1, null, null)));

        buttons(history.getView()).get(0).performClick();
        // Back on the history must bring back the same card instance, not a rebuilt card.
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) == card, 5000));
    }

    @Test
    public void leavingThePointHistoryAtOnceReturnsToTheCard() throws Exception {
        HakujuEndpoints.Member member = server().addMember("白寿 次郎", "080-3333-4444");
        server().addHistory(member.id, "2024/06/01", 1, 100);
        LoginHakujuFragment login = openLogin();
        login.memberIdInput.setText(member.id);
        login.memberPhoneInput.setText("08033334444");
        buttons(login.getView()).get(0).performClick();
        PointCardHakujuFragment card = waitFor(PointCardHakujuFragment.class);

        // back before the history screen's delayed build has run
        buttons(card.getView()).get(0).performClick();
        // Waits only for the fragment type, with no view and no settle, so the back press lands
        // before the history's delayed build.
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof HistoryHakujuFragment, 8000));
        activity.onBackPressed();
        AppHost.settle(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) == card);
    }

    /**
     * Returns the first ListView in depth-first order, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
