/*
 * Robolectric tests for the CTC member page. @Before sets http.agent and launches the app.
 * openMypage seeds one member on the stub server, moves to the page and advances the looper until
 * the login box is visible and filled. login finds the two EditTexts and the first button after
 * them, then submits. Success is judged by the member's figures appearing among the view texts;
 * failure is judged by the error dialog and by a fresh CtcManager reporting no stored member.
 */
package app.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PartnerEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

/**
 * CTC member page: login with the member's id and password over digest auth, then the member's
 * figures.
 */
@RunWith(RobolectricTestRunner.class)
public class CtcMypageTest {
    private RootActivityImpl activity;
    private CtcMypageFragment page;

    @Before
    public void start() throws Exception {
        // what the Android runtime sets on a device (CtcManager builds its User-Agent from it)
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    /** Runs the screen's slide animations to their end (AppHost.settle does not move the clock). */
    private static void animate() {
        // idleFor moves the paused main looper's clock forward 600 ms and runs the tasks and
        // animation frames due in that window. A slide that takes longer is finished by the
        // repeated calls from the waitUntil loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void openMypage() throws Exception {
        // Seeds member 12345678 with password secret-9 and the figures 1234, 5 and 6800. The
        // success test expects 1234 and 6800 to appear grouped, as 1,234 and 6,800.
        StubServer.endpoints(PartnerEndpoints.class).addCtcMember("12345678", "secret-9", "生協 花子", 1234, 5, 6800);
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_MYPAGE;
        activity.handleMove("mypage", button);
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof CtcMypageFragment
                && activity.currentFragment.getView() != null, 5000));
        page = (CtcMypageFragment) activity.currentFragment;
        // no member yet on this device: the login view slides in, its box built by a posted task
        assertTrue(AppHost.waitUntil(() -> {
            // The clock is advanced inside the poll because the login view turns VISIBLE only when
            // its slide ends, and waiting alone never moves the looper's clock.
            animate();
            return page.getView().findViewById(R.id.ctcLoginView).getVisibility() == View.VISIBLE
                    && ((ViewGroup) page.getView().findViewById(R.id.ctcLoginLayout)).getChildCount() > 0;
        }, 5000));
    }

    private static void collect(View v, List<View> out) {
        // Only EditTexts and Buttons are kept, in depth-first order, which lets login pick widgets
        // by their position in the tree.
        if (v instanceof EditText || v instanceof Button) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Types the id and password into the login box and taps the button under them. */
    private void login(String id, String password) throws Exception {
        List<View> views = new ArrayList<>();
        collect(page.getView().findViewById(R.id.ctcLoginLayout), views);
        List<EditText> fields = new ArrayList<>();
        Button button = null;
        for (View v : views) {
            if (v instanceof EditText) fields.add((EditText) v);
            else if (fields.size() == 2 && button == null) button = (Button) v;
        }
        // Field 0 takes the id and field 1 the password, following tree order.
        fields.get(0).setText(id);
        fields.get(1).setText(password);
        button.performClick();
        AppHost.settle(1500);
    }

    @Test
    public void aMemberLogsInAndSeesTheirPointsAndUse() throws Exception {
        openMypage();
        login("12345678", "secret-9");
        // the figures are requested when the member view's slide-in ends
        boolean shown = AppHost.waitUntil(() -> {
            animate();
            return AppHost.texts(page.getView()).contains("1,234");
        }, 5000);
        // The latest dialog is read only to enrich the failure message, together with the view
        // texts, the info view's visibility, the stored state and the stub's refused-digest count.
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AppHost.texts(page.getView()) + " info " + page.getView().findViewById(R.id.ctcInfoView).getVisibility()
                + " stored " + new CtcManager(activity, null).isAuthenticated() + " refused " + StubServer.endpoints(PartnerEndpoints.class).refusedDigest
                + " error " + (error == null ? null : shadowMessage(error)), shown);
        List<String> texts = AppHost.texts(page.getView());
        assertTrue(texts.toString(), texts.contains("生協 花子"));
        assertTrue(texts.contains("6,800"));
        // The stub must not have refused a single digest attempt during this login.
        assertEquals(0, StubServer.endpoints(PartnerEndpoints.class).refusedDigest);
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        openMypage();
        login("12345678", "wrong");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // A wrong password must bring up the ctc_mypage_dialog_error404 text. A freshly built
        // CtcManager must also see no authenticated member, which shows nothing was stored.
        assertEquals(activity.getString(R.string.ctc_mypage_dialog_error404), shadowMessage(dialog));
        assertTrue(!new CtcManager(activity, null).isAuthenticated());
    }

    private static String shadowMessage(AlertDialog dialog) {
        // String.valueOf turns a null message into "null" instead of throwing, so comparisons and
        // failure messages still work.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }
}
