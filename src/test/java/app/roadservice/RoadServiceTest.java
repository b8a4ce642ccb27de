/*
 * Drives a launched RootActivityImpl under Robolectric with Japanese resources through the
 * road-service screens, and checks what CarRoadEndpoints on StubServer receives. Every case starts
 * from setUp, which clears the static member cache and then launches a fresh activity. Screens are
 * reached with navigateTo and awaited by polling shown(), the fragment in R.id.container. The form
 * cases find the send button by walking the view tree with collect and buttonAfter. The member
 * cases register a member on the server and log in through memberLogin, then read the card texts,
 * the notification manager or the refilled cache.
 */
package app.roadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CarRoadEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Road service: the common form's mail request, and the member login with its card and expiry reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class RoadServiceTest {

    /**
     * Reassigned after recreate(), because the old instance is destroyed. Every helper reads the
     * current screen through this field.
     */
    private RootActivityImpl activity;

    /**
     * Returns null before any screen is placed. It is read again on each poll because navigation
     * replaces the fragment while the test waits.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth-first pre-order walk: each view is added before its children, so the list follows
     * layout order. buttonAfter and memberLogin depend on that order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first tappable image after the given view, in layout order (the form's button). */
    private View buttonAfter(View field) {
        List<View> all = new ArrayList<>();
        collect(shown().getView(), all);
        // If the field is not in the tree, indexOf gives -1 and the scan starts at 0. It then
        // returns the first clickable image anywhere on the screen.
        for (int i = all.indexOf(field) + 1; i < all.size(); i++) {
            // Only an ImageView with a click listener counts, so images without a listener are
            // skipped.
            if (all.get(i) instanceof ImageView && all.get(i).hasOnClickListeners()) return all.get(i);
        }
        throw new AssertionError("no button after " + field);
    }

    /**
     * Looked up on each call, so every read reflects the current endpoint state of the running
     * StubServer.
     */
    private CarRoadEndpoints server() {
        return StubServer.endpoints(CarRoadEndpoints.class);
    }

    /**
     * Counts every recorded mail whose NAME field equals the name. A second send of the same form
     * would give 2 and fail the == 1 wait.
     */
    private long mailsFrom(String name) {
        return server().mails().stream().filter(m -> name.equals(m.fields.get("NAME"))).count();
    }

    @Before
    public void setUp() throws Exception {
        // the reminder plays the push sound: the host's media player is told how long it is
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the member cache is static: it outlives the app of an earlier case
        RootActivityImpl.carCache.clearMembers();
        // Launched only after the cache is cleared, so startup cannot read members left over from
        // an earlier case.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    /**
     * Navigates the way the common map screen does, then waits up to 8000 ms. A non-null noteInput
     * is taken as the sign that the form's fields are bound.
     */
    private app.loadservice.RoadServiceInputFragment openCommonForm() throws Exception {
        activity.navigateTo("RoadServiceMapCommonFragment", "move_road_service_input_common", new Bundle());
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.loadservice.RoadServiceInputFragment
                && ((app.loadservice.RoadServiceInputFragment) shown()).noteInput != null, 8000));
        return (app.loadservice.RoadServiceInputFragment) shown();
    }

    @Test
    public void theCommonFormSendsNamePhoneAndNoteByMail() throws Exception {
        app.loadservice.RoadServiceInputFragment form = openCommonForm();
        form.nameInput.setText("山田 花子");
        form.telInput.setText("090-7777-8888");
        form.noteInput.setText("国道1号でパンク");
        AppHost.settle(300);
        // the phone number stays on one line of its field
        assertEquals(1, form.telInput.getLineCount());
        // The send button is the first clickable image after the note field in layout order.
        buttonAfter(form.noteInput).performClick();
        // The failure message joins the fields of all recorded mails, so a miss shows what was
        // actually sent.
        assertTrue(server().mails().stream().map(m -> m.fields.toString()).collect(java.util.stream.Collectors.joining()),
                AppHost.waitUntil(() -> mailsFrom("山田 花子") == 1, 8000));
        // get() cannot throw here, because the wait above found exactly one mail with this name.
        CarRoadEndpoints.Mail mail = server().mails().stream().filter(m -> "山田 花子".equals(m.fields.get("NAME"))).findFirst().get();
        assertEquals("SEND_MAIL_LOAD_SERVICE", mail.kind);
        assertEquals("090-7777-8888", mail.fields.get("TEL"));
        assertEquals("国道1号でパンク", mail.fields.get("NOTE"));
    }

    @Test
    public void theCommonFormNeedsAName() throws Exception {
        app.loadservice.RoadServiceInputFragment form = openCommonForm();
        form.telInput.setText("090-1212-3434");
        // No name is set, so the tap should stop at the required-input check.
        buttonAfter(form.noteInput).performClick();
        AppHost.settle(1000);
        // Compared with the string resource, so the expected text follows the ja qualifier.
        assertEquals(activity.getString(R.string.dialog_required_input),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Matched by phone number, because a mail sent without a name has no NAME to match on.
        assertTrue(server().mails().stream().noneMatch(m -> "090-1212-3434".equals(m.fields.get("TEL"))));
    }

    @Test
    public void theCommonFormMadeAnewFromSavedStateIsBuiltAgain() throws Exception {
        openCommonForm();
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // The resumed activity after recreate() is a new instance. shown() reads from this field,
        // so it is replaced here.
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.loadservice.RoadServiceInputFragment
                && ((app.loadservice.RoadServiceInputFragment) shown()).noteInput != null, 8000));
    }

    @Test
    public void leavingTheCommonFormAtOnceLeavesTheAppRunning() throws Exception {
        // The screen the launch left in the container, kept to compare by identity after going
        // back.
        Fragment before = shown();
        activity.navigateTo("RoadServiceMapCommonFragment", "move_road_service_input_common", new Bundle());
        assertTrue(AppHost.waitUntil(() -> shown() instanceof app.loadservice.RoadServiceInputFragment && shown().getView() != null, 3000));
        // back before the form, built 400 ms after the view, is shown
        activity.onBackPressed();
        AppHost.settle(1000);
        // Compared with ==: going back must bring back the same fragment instance, not a rebuilt
        // copy.
        assertTrue(shown() == before);
    }

    /** Opens the member login, types the number and name and taps the login button. */
    private void memberLogin(String number, String name) throws Exception {
        activity.navigateTo("MemberCarListFragment", "move_zuttoride_member_login", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MemberLoginFragment, 5000));
        List<EditText> inputs = new ArrayList<>();
        // Polls until exactly two EditTexts exist. They are then used in layout order as number
        // and then name, so a layout with another input would no longer match.
        assertTrue(AppHost.waitUntil(() -> {
            List<View> all = new ArrayList<>();
            collect(shown().getView(), all);
            // Cleared on each poll, so a partly built tree from an earlier try leaves no stale
            // entries.
            inputs.clear();
            for (View v : all) if (v instanceof EditText) inputs.add((EditText) v);
            return inputs.size() == 2;
        }, 8000));
        inputs.get(0).setText(number);
        inputs.get(1).setText(name);
        buttonAfter(inputs.get(1)).performClick();
        // Login success is judged by arriving at MemberCarListFragment.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof MemberCarListFragment, 8000));
    }

    @Test
    public void aMemberLoginShowsTheCardAndRemindsOfItsExpiry() throws Exception {
        // Expiry is nine days ahead, close enough that the case expects an expiry reminder. It is
        // built from LocalDate.now(), so it stays relative to the day of the run.
        server().registerRoadMember("ZR-40417", "佐藤一郎", "ゴールド", LocalDate.now().plusDays(9).toString());
        memberLogin("ZR-40417", "佐藤一郎");
        // The grade text appearing is the sign that the member info has loaded. The name is then
        // checked without a wait.
        assertTrue(AppHost.waitUntil(() -> AppHost.texts(shown().getView()).contains("ゴールド"), 8000));
        assertTrue(AppHost.texts(shown().getView()).contains("佐藤一郎"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so a second reminder for the same login fails the wait.
        assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
    }

    @Test
    public void reopeningTheRoadServiceMenuFetchesTheSavedMemberAgain() throws Exception {
        // Expiry is 200 days ahead, far from the nine days of the reminder case.
        server().registerRoadMember("ZR-50123", "鈴木次郎", "シルバー", LocalDate.now().plusDays(200).toString());
        memberLogin("ZR-50123", "鈴木次郎");
        // the menu's road-service entry (BikeShopTopFragment) empties the member cache, asks for the
        // saved members' info and opens the road-service menu
        RootActivityImpl.carCache.clearMembers();
        activity.navigateTo("BikeShopTopFragment", "get_zuttoride_member_info", null);
        activity.navigateTo("BikeShopTopFragment", "move_loadservice_bikeshop", null);
        // Waits for both the menu screen and a refilled cache, because the cache was emptied just
        // before.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof LoadServiceFragment && !RootActivityImpl.carCache.members.isEmpty(), 8000));
        // the form that the road-service map's next button opens fills in the member's name
        activity.navigateTo("RoadServiceMapFragment", "move_road_service_input", null);
        // This unqualified RoadServiceInputFragment is the one in this test's own package, not the
        // app.loadservice form used by the common-form cases.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof RoadServiceInputFragment
                && ((RoadServiceInputFragment) shown()).usernameInput != null, 8000));
        // The prefilled name can only come from the member info fetched above, since nothing was
        // typed into this form.
        assertEquals("鈴木次郎", ((RoadServiceInputFragment) shown()).usernameInput.getText().toString());
    }
}
