/*
 * Robolectric tests that launch RootActivityImpl through AppHost and drive the member screens:
 * registration, the member card, card-number entry, transfer in and the transfer code. Each test
 * clicks views it finds by walking the view tree, then checks the result in two places: the static
 * RootActivityImpl.memberInfo, and the member record the local HTTP server returns to a plain
 * POST. Screens are built and requests answered asynchronously, so most steps poll with
 * AppHost.waitUntil or pause with AppHost.settle. The app-"1" usersProperty flag is shared server
 * state; the @After method resets it so one test's setting does not carry into the next.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import app.transfer.TransferCodeFragment;
import calrobex.CalroBexFragment;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StartEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;
import transfer.TransferFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Member registration, card-number entry, transfer in and the transfer code, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest {

    /**
     * Reads whichever fragment currently fills R.id.container; findFragmentById gives null while
     * nothing is there, so the instanceof checks inside waitUntil simply stay false until
     * navigation commits.
     */
    private static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Collects matching views depth-first in pre-order: the root first, then each child subtree in
     * child order. The tests lean on that order, taking get(0) as the first Button or EditText in
     * the layout and the last ImageButton as the form's bottom-most one.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** A request as another device sends it (users_id names the member). */
    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18480/" + path).openConnection();
        c.setRequestMethod("POST");
        // Without doOutput the connection refuses getOutputStream, so the form body could not be
        // written.
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // The form string is sent exactly as the caller built it, as UTF-8 bytes, so the
            // Japanese values reach the server unchanged.
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on an error status, so a failed request
        // fails the test instead of returning an error page.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String userId(RootActivityImpl activity) {
        // The stored user id is kept per app id, so it must be read with this activity's appId to
        // name the same member the app registered.
        return AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** The app's member attributes (users_property_on) stay on only in the test that turns them on. */
    @After
    public void attributesOff() throws Exception {
        // The server is started before its endpoints are touched, because this runs after every
        // test whatever that test started.
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app("1").usersProperty = false;
    }

    @Test
    public void registrationSendsTheChosenAttributesAndShowsTheMemberCard() throws Exception {
        // with the attributes off the app shows the short form, which keeps no choice (first commit)
        StubServer.endpoints(StartEndpoints.class).app("1").usersProperty = true;
        // The attributes flag is set before launch so the member form is built in its
        // attribute-asking layout.
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        Bundle args = new Bundle();
        // MEMBER_ID is handed through the move_member navigation to choose the member form the
        // test fills.
        args.putInt("MEMBER_ID", 3);
        activity.navigateTo("Test", "move_member", args);
        assertTrue(AppHost.waitUntil(() -> shown(activity) instanceof MemberFragment, 3000));
        final MemberFragment form = (MemberFragment) shown(activity);
        // The fragment is shown before its views exist, so the test waits until genderText has
        // been built before clicking it.
        assertTrue(AppHost.waitUntil(() -> form.genderText != null, 3000));

        // Clicking the field opens the gender picker; setSelection(1) picks the second entry, and
        // the field must then show that label.
        form.genderText.performClick();
        form.genderDialog.setSelection(1);
        assertEquals("女性", form.genderText.getText().toString());
        List<ImageButton> buttons = views(form.getView(), ImageButton.class);
        // The last ImageButton in pre-order is the form's bottom button, which sends the
        // registration.
        buttons.get(buttons.size() - 1).performClick();

        // memberInfo only takes the gender once the registration answer has been applied, so this
        // wait also waits for the request itself.
        assertTrue(AppHost.waitUntil(() -> "女性".equals(RootActivityImpl.memberInfo.getGender()), 3000));
        // The server keeps each attribute as a name/value pair in the member XML, so the chosen
        // label must appear under the name gender.
        assertTrue(post("user_request/", "users_id=" + userId(activity)).contains("<name>gender</name><value>女性</value>"));
        AppHost.settle(800);
        // The member id is zero-padded to seven digits, as the card shows it: an id of 42 gives
        // "0000042".
        String number = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberId()));
        // The failure message lists every text on screen plus the expected number, so a miss shows
        // what was drawn instead.
        assertTrue(AppHost.texts(shown(activity).getView()) + " / " + number, AppHost.texts(shown(activity).getView()).contains(number));
    }

    @Test
    public void theWorkPickOnTheCardFormKeepsTheInterestPick() throws Exception {
        // This test starts the server itself, because it sets the flag before any launch.
        StubServer.start();
        StubServer.endpoints(StartEndpoints.class).app("1").usersProperty = true;
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // a card-member app with the busy flag, in Japanese: the card form asks for the work
        activity.isCardMember = true;
        activity.isBusyFlag = true;
        AppSettings.getInstance(activity).setLanguage(activity.appId, "ja");
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", 3);
        activity.navigateTo("Test", "move_member", args);
        // The work field is built after the fragment appears, so the wait covers both the fragment
        // and workText.
        assertTrue(AppHost.waitUntil(() -> shown(activity) instanceof MemberFragment && ((MemberFragment) shown(activity)).workText != null, 3000));
        final MemberFragment form = (MemberFragment) shown(activity);

        // The interest is picked first and its label saved; picking the work afterwards must leave
        // the stored interest value equal to that label.
        form.interestText.performClick();
        form.interestDialog.setSelection(1);
        String interest = form.interestText.getText().toString();
        form.workText.performClick();
        form.workDialog.setSelection(1);
        assertEquals(interest, AppSettings.getInstance(activity).getInterestValue(activity.appId));
        // the registration sends the work as jobs
        String work = form.workText.getText().toString();
        List<ImageButton> buttons = views(form.getView(), ImageButton.class);
        buttons.get(buttons.size() - 1).performClick();
        assertTrue(AppHost.waitUntil(() -> work.equals(RootActivityImpl.memberInfo.getJobs()), 3000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memberCardTabSavesTheNameAndOpensTheBarcode() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // The tab is built in code with the MOVE_MEACA move type and handed to handleMove as if
        // tapped in the footer.
        NavigationButton tab = new NavigationButton(activity);
        tab.move = NavigationButton.MoveType.MOVE_MEACA;
        activity.handleMove("footer", tab);
        assertTrue(AppHost.waitUntil(() -> shown(activity) instanceof MemberCardFragment2
                && ((MemberCardFragment2) shown(activity)).nameEdit != null, 3000));
        MemberCardFragment2 card = (MemberCardFragment2) shown(activity);
        card.nameEdit.setText("ラクエン太郎");
        // Only a key-down ENTER is dispatched; that alone must make the card save the name and
        // send it.
        card.nameEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.settle(1200);
        assertTrue(post("user_request/", "users_id=" + userId(activity)).contains("<name>USER_NAME</name><value>ラクエン太郎</value>"));

        String number = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberId()));
        assertTrue(AppHost.texts(card.getView()).contains(number));
        // The barcode is found as a clickable FrameLayout that wraps an ImageView;
        // findFirst().get() throws if there is none, which fails the test.
        View barcode = views(card.getView(), ImageView.class).stream().filter(v -> v.getParent() instanceof FrameLayout
                && ((View) v.getParent()).hasOnClickListeners()).map(v -> (View) v.getParent()).findFirst().get();
        barcode.performClick();
        AppHost.settle(500);
        // Tapping the barcode must add the CartPlusPopupFragment under the tag "Tag".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Tag") instanceof app.point.CartPlusPopupFragment);
    }

    /**
     * Opens MemberCardFragment directly with MEMBER_ID 1, skipping navigation; the tests wait for
     * it themselves.
     */
    private static RootActivityImpl openMemberCard() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", 1);
        activity.openScreen(MemberCardFragment.class.getName(), args, true);
        return activity;
    }

    @Test
    public void leavingTheMemberCardAtOnceLeavesTheAppRunning() throws Exception {
        RootActivityImpl activity = openMemberCard();
        assertTrue(AppHost.waitUntil(() -> shown(activity) instanceof MemberCardFragment && shown(activity).getView() != null, 8000));
        // Back is pressed as soon as the card's view exists, while its loading may still be going
        // on; the app must still leave the card.
        activity.onBackPressed();
        AppHost.settle(1000);
        assertTrue(!(shown(activity) instanceof MemberCardFragment));
    }

    @Test
    public void theMemberCardMadeAnewFromSavedStateIsBuiltAgain() throws Exception {
        RootActivityImpl activity = openMemberCard();
        // An EditText appearing is taken as the sign that the card has finished building.
        assertTrue(AppHost.waitUntil(() -> !views(shown(activity).getView(), EditText.class).isEmpty(), 8000));
        // e.g. a rotation: the activity and its screens are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        // The replacement is found as the activity in the RESUMED stage; iterator().next() takes
        // the first one found.
        RootActivityImpl made = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(AppHost.waitUntil(() -> shown(made) instanceof MemberCardFragment && shown(made).getView() != null
                && !views(shown(made).getView(), EditText.class).isEmpty(), 8000));
    }

    @Test
    public void cardNumberEntryIsStoredOnTheServer() throws Exception {
        RootActivityImpl activity = openMemberCard();
        AppHost.settle(800);
        // The first EditText in pre-order is the card-number field.
        EditText field = views(shown(activity).getView(), EditText.class).get(0);
        field.setText("12345678");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.settle(1200);
        // The number must be both stored on the server as membership_number and mirrored into
        // memberInfo's first card number.
        assertTrue(post("user_request/", "users_id=" + userId(activity)).contains("<membership_number>12345678</membership_number>"));
        assertEquals("12345678", RootActivityImpl.memberInfo.getCardNumber1());
    }

    @Test
    public void transferInTakesTheOldMembersDataAndRefusesAWrongCode() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // Seeds an earlier member 900, with a transfer code and a name, straight on the server as
        // another device would.
        post("user_update_request/", "users_id=900&TRANSFER_CODE=OLDD42&name=旧端末");

        activity.navigateTo("Test", "move_transfer", null);
        AppHost.settle(800);
        TransferFragment transfer = (TransferFragment) shown(activity);
        // 900 is typed as its seven-digit card form "0000900".
        transfer.getAppHolderInput().getEditBox().setText("0000900");
        transfer.getTransferInput().getEditBox().setText("NOPE00");
        // The first Button in the form is the send button.
        Button send = views(transfer.getView(), Button.class).get(0);
        send.performClick();
        AppHost.settle(1200);
        // A wrong code must raise a dialog, keep the old member's name out of memberInfo and leave
        // the form on screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("旧端末".equals(RootActivityImpl.memberInfo.getUserName()));
        assertTrue(shown(activity) instanceof TransferFragment);

        // The error dialog is dismissed before the retry so the next send is not blocked by it.
        ShadowDialog.getLatestDialog().dismiss();
        transfer.getTransferInput().getEditBox().setText("OLDD42");
        send.performClick();
        assertTrue(AppHost.waitUntil(() -> "旧端末".equals(RootActivityImpl.memberInfo.getUserName()), 3000));
        AppHost.settle(500);
        assertFalse(shown(activity) instanceof TransferFragment);
        // the code is used up: a second device cannot take the same data again
        assertTrue(post("user_update_request/", "users_id=901&TRANSFER=OLDD42").contains("<error>"));
    }

    @Test
    public void theTransferIdTypedBeforeTheOwnerNumberEnablesTheButton() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        activity.navigateTo("Test", "move_transfer", null);
        AppHost.settle(800);
        TransferFragment transfer = (TransferFragment) shown(activity);
        // The transfer id is typed before the owner number; the button must still end up enabled
        // once both are filled.
        transfer.getTransferInput().getEditBox().setText("OLDD42");
        transfer.getAppHolderInput().getEditBox().setText("0000900");
        assertTrue(views(transfer.getView(), Button.class).get(0).isEnabled());
    }

    @Test
    public void leavingTheAppAsTheTransferFormOpensKeepsItRunning() throws Exception {
        StubServer.start();
        // The activity is built with a controller instead of AppHost.launch so the test can drive
        // its lifecycle step by step.
        ActivityController<RootActivityImpl> app = Robolectric.buildActivity(RootActivityImpl.class, AppHost.launcherIntent()).setup().visible();
        AppHost.settle(2000);
        app.get().navigateTo("Test", "move_transfer", null);
        // Running the pending transactions puts the transfer fragment in place at once, before its
        // form has been built.
        app.get().getSupportFragmentManager().executePendingTransactions();
        TransferFragment transfer = (TransferFragment) shown(app.get());
        // the form is still being built when the app goes to the background
        app.pause().stop();
        // After coming back, the fragment kept from before must still finish building its transfer
        // input.
        app.restart().start().resume();
        assertTrue(AppHost.waitUntil(() -> transfer.getTransferInput() != null, 3000));
    }

    @Test
    public void transferCodeChangeIsShownAndAShortCodeIsRefused() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        activity.navigateTo("Test", "move_settingtrans", null);
        AppHost.settle(800);
        // move_settingtrans shows the CalroBexFragment screen, which must display the current
        // transfer code.
        assertTrue(shown(activity) instanceof CalroBexFragment);
        String before = RootActivityImpl.memberInfo.getTransferCode();
        assertTrue(AppHost.texts(shown(activity).getView()) + " / " + before, AppHost.texts(shown(activity).getView()).contains(before));

        activity.navigateTo("Test", "move_changetrans", null);
        AppHost.settle(800);
        TransferCodeFragment change = (TransferCodeFragment) shown(activity);
        // A two-character code is entered; the change must be refused, leaving the code as it was
        // and the change screen open.
        change.getEditor().getEditBox().setText("ab");
        views(change.getView(), Button.class).get(0).performClick();
        AppHost.settle(1200);
        assertEquals(before, RootActivityImpl.memberInfo.getTransferCode());
        assertTrue(shown(activity) instanceof TransferCodeFragment);

        // The refusal's dialog is dismissed before the valid code is tried.
        ShadowDialog.getLatestDialog().dismiss();
        change.getEditor().getEditBox().setText("NEWCD9");
        views(change.getView(), Button.class).get(0).performClick();
        // A six-character code is accepted; memberInfo takes it and the app returns to the screen
        // that shows the code, now the new one.
        assertTrue(AppHost.waitUntil(() -> "NEWCD9".equals(RootActivityImpl.memberInfo.getTransferCode()), 3000));
        AppHost.settle(800);
        assertTrue(shown(activity) instanceof CalroBexFragment);
        assertTrue(AppHost.texts(shown(activity).getView()).contains("NEWCD9"));
    }
}
