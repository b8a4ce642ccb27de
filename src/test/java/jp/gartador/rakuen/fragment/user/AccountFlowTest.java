/*
 * Drives the app's account screens end to end under Robolectric and checks the results both on
 * screen and in the member records the stub server keeps. The helpers at the top find the fragment
 * in R.id.container, find fields and labelled views by walking view trees, tap buttons by running
 * their animation to its end, and read and dismiss the latest dialog. signUp and login chain these
 * helpers into whole flows that the later tests build on. login only submits the form, so each
 * caller waits for loggedIn itself. The recreate tests read private view-model fields by
 * reflection to see which activity each one holds after the activity is made anew.
 */
package jp.gartador.rakuen.fragment.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.lang.reflect.Field;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.ui.components.InputField;
import jp.gartador.rakuen.omiseapp.viewmodel.AccountViewModel;
import jp.gartador.rakuen.omiseapp.viewmodel.UserProfileViewModel;
import jp.gartador.rakuen.stub.AccountEndpoints;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account flow against the stand-in server: sign-up with its code, login, logout, passwords, e-mail and leaving. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    // ------------------------------------------------------------------ helpers

    static Fragment shown(RootActivityImpl activity) {
        // The fragment currently in the main container, or null when none has been added; every
        // wait in this file polls this.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Polls for up to 5000 ms until the container holds a fragment of this type whose view already
     * exists, so callers can look up views on the returned fragment at once; on timeout the test
     * fails with the type's simple name.
     */
    static <T extends Fragment> T waitFor(RootActivityImpl activity, Class<T> type) throws Exception {
        assertTrue(type.getSimpleName() + " is not shown", AppHost.waitUntil(() -> type.isInstance(shown(activity))
                && shown(activity).getView() != null, 5000));
        return type.cast(shown(activity));
    }

    /** The app's buttons act when their tap animation ends: tap and run the animation to its end. */
    static void tap(View view) throws Exception {
        // performClick alone only starts the tap animation; the button's work runs when that
        // animation ends.
        view.performClick();
        Animation animation = view.getAnimation();
        if (animation != null) {
            Transformation t = new Transformation();
            long now = AnimationUtils.currentAnimationTimeMillis();
            // The first call at the current time starts the animation; each later call jumps 10
            // seconds ahead, so up to ten steps cover any animation shorter than 100 seconds, and
            // the loop stops early once hasEnded is true.
            animation.getTransformation(now, t);
            for (int i = 0; i < 10 && !animation.hasEnded(); i++) animation.getTransformation(now += 10_000, t);
        }
        // a second tap on the same button counts only after a second
        Thread.sleep(1100);
        // Lets queued main-thread work, such as the server call the tap started, run before the
        // caller checks anything.
        AppHost.settle(300);
    }

    /** The first input field inside the container with this id. */
    static EditText field(Fragment f, int containerId) {
        // Throws when the fragment has no view yet, which is why callers get fragments from
        // waitFor; returns null when the container holds no EditText.
        return first(f.getView().findViewById(containerId), EditText.class);
    }

    /**
     * Depth-first search in child order that tests the root itself first, so the shallowest,
     * leftmost match wins; null when nothing matches.
     */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = first(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Same search as first, but matches a TextView whose whole text equals the given string
     * exactly; partial text does not match.
     */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The message of the dialog on screen (and closes it). */
    static String dialogMessage() throws Exception {
        // The wait's result is not checked here; the assertion below reports the case where no
        // dialog exists at all.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        TextView message = d.findViewById(android.R.id.message);
        // A dialog without a standard message view yields an empty string rather than failing the
        // test.
        String text = message == null ? "" : message.getText().toString();
        // Dismissing matters for the next call, because its wait then holds until a newly shown
        // dialog takes this one's place.
        d.dismiss();
        return text;
    }

    static AccountEndpoints server() {
        // The member store the app talks to in these tests; Member objects are live, so fields
        // read later reflect later server changes.
        return StubServer.endpoints(AccountEndpoints.class);
    }

    /** Signs up through the registration form and enters the code the server sent. */
    static AccountEndpoints.Member signUp(RootActivityImpl activity, String email, String password) throws Exception {
        activity.navigateTo("Test", "move_user_account_register", null);
        UserAccountRegistrationFragment form = waitFor(activity, UserAccountRegistrationFragment.class);
        field(form, R.id.email_input_linearLayout).setText(email);
        field(form, R.id.confirm_email_input_linearLayout).setText(email);
        // Only the first EditText in the password area is filled; the checks below show that the
        // server stores this value as the password.
        field(form, R.id.confirm_password_input_linearLayout).setText(password);
        // The male button maps to gender "1" on the server, as asserted below; the first test
        // shows that female maps to "2".
        form.getView().findViewById(R.id.male_radioButton).performClick();
        field(form, R.id.date_of_birth_input_linearLayout).setText("1990/04/05");
        field(form, R.id.zip_code_input_linearLayout).setText("1500001");
        form.getView().findViewById(R.id.register_terms_of_use_agree_checkBox).performClick();
        // The register tap must lead to the code screen; by then the server has created the member
        // with a pending verification code.
        tap(form.getView().findViewById(R.id.do_register_button));
        AuthenticationCodeFragment code = waitFor(activity, AuthenticationCodeFragment.class);
        AccountEndpoints.Member m = server().member(email);
        assertNotNull(m);
        assertEquals(password, m.password);
        assertEquals("1", m.gender);
        assertEquals("1500001", m.zipCode);
        // The code is taken from the server's record, so this step passes whatever code the server
        // generated.
        field(code, R.id.authentication_code_input_linearLayout).setText(m.verificationCode);
        tap(code.getView().findViewById(R.id.do_register_button));
        waitFor(activity, AccountCompleteFragment.class);
        // Activation is read from the same Member object that was fetched before the code was
        // entered.
        assertTrue(m.activated);
        return m;
    }

    /**
     * Only fills and submits the login form; the answer arrives after tap returns, so success or
     * failure is left for the caller to wait on.
     */
    static void login(RootActivityImpl activity, String email, String password) throws Exception {
        activity.navigateTo("Test", "move_user_account_login", null);
        UserAccountLoginFragment login = waitFor(activity, UserAccountLoginFragment.class);
        field(login, R.id.email_input_linearLayout).setText(email);
        field(login, R.id.password_input_linearLayout).setText(password);
        tap(login.getView().findViewById(R.id.login_button));
    }

    static boolean loggedIn(RootActivityImpl activity) {
        // Login state as saved in the app's settings for the activity's container_app_id, which is
        // the app's view rather than the server's; the tests check both.
        return AppSettings.getInstance(activity).isLoggedIn(activity.container_app_id);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void signUpNeedsTheCodeTheServerSentAndLoginChecksTheStoredPassword() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        String email = "hanako@example.jp";

        // a wrong code is refused and the account stays inactive
        activity.navigateTo("Test", "move_user_account_register", null);
        UserAccountRegistrationFragment form = waitFor(activity, UserAccountRegistrationFragment.class);
        field(form, R.id.email_input_linearLayout).setText(email);
        field(form, R.id.confirm_email_input_linearLayout).setText(email);
        field(form, R.id.confirm_password_input_linearLayout).setText("secret123");
        form.getView().findViewById(R.id.female_radioButton).performClick();
        field(form, R.id.date_of_birth_input_linearLayout).setText("1985/12/24");
        field(form, R.id.zip_code_input_linearLayout).setText("1000001");
        form.getView().findViewById(R.id.register_terms_of_use_agree_checkBox).performClick();
        tap(form.getView().findViewById(R.id.do_register_button));
        AuthenticationCodeFragment codeScreen = waitFor(activity, AuthenticationCodeFragment.class);
        AccountEndpoints.Member m = server().member(email);
        assertEquals("2", m.gender);
        // Picks a code that surely differs from the real one: if the server's code is "111111" it
        // uses "222222", otherwise "111111".
        String wrong = m.verificationCode.equals("111111") ? "222222" : "111111";
        field(codeScreen, R.id.authentication_code_input_linearLayout).setText(wrong);
        tap(codeScreen.getView().findViewById(R.id.do_register_button));
        assertEquals("認証コードが正しくありません", dialogMessage());
        assertFalse(m.activated);

        // a new code replaces the old one; the new one activates the account
        tap(codeScreen.getView().findViewById(R.id.authentication_code_resend_link_textView));
        // The resend shows a dialog, and reading it also closes it; by now m.verificationCode
        // holds the new code, which the next line enters.
        dialogMessage();
        field(codeScreen, R.id.authentication_code_input_linearLayout).setText(m.verificationCode);
        tap(codeScreen.getView().findViewById(R.id.do_register_button));
        waitFor(activity, AccountCompleteFragment.class);
        assertTrue(m.activated);
        // The server clears the code once it has been used.
        assertNull(m.verificationCode);

        // login: a wrong password is refused, the stored one logs in and opens the home screen
        login(activity, email, "secret999");
        // The shown message is the mismatch string with the status "(401)" appended, so a change
        // to either part fails this check.
        assertEquals(activity.getString(R.string.error_login_mismatch_email_or_password) + "(401)", dialogMessage());
        assertFalse(loggedIn(activity));
        // A refused login keeps the login form on screen.
        assertTrue(shown(activity) instanceof UserAccountLoginFragment);
        login(activity, email, "secret123");
        assertTrue(AppHost.waitUntil(() -> loggedIn(activity), 5000));
        assertTrue(m.loggedIn);
        assertTrue(AppHost.waitUntil(() -> shown(activity) != null
                && "jp.gartador.rakuen.fragment.TopFragment".equals(shown(activity).getClass().getName()), 5000));
        // The member id is parsed as a long and printed again, which drops leading zeros: an id of
        // "00042" compares as "42" against the server's usersId.
        assertEquals(m.usersId, String.valueOf(Long.parseLong(RootActivityImpl.memberInfo.getMemberId())));
        // the member's data is read again: the birthday given at sign-up
        assertTrue(AppHost.waitUntil(() -> "1985/12/24".equals(RootActivityImpl.memberInfo.getUserBirthday()), 5000));
    }

    @Test
    public void accountMenuChangesPasswordAndEmailAndLogsOut() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // signUp leaves the account activated but not logged in, so a login follows.
        AccountEndpoints.Member m = signUp(activity, "taro@example.jp", "firstpass1");
        login(activity, "taro@example.jp", "firstpass1");
        assertTrue(AppHost.waitUntil(() -> loggedIn(activity), 5000));

        // password change: the current password must match
        Bundle menuArgs = new Bundle();
        // The same arguments are used again when the menu is reopened for the logout step below.
        menuArgs.putBoolean("USER_LOGIN", true);
        activity.navigateTo("Test", "move_user_account_change", menuArgs);
        UserAccountFragment menu = waitFor(activity, UserAccountFragment.class);
        // a user taps the row; its text is not clickable and passes the touch on to the row
        tap((View) withText(menu.getView(), activity.getString(R.string.change_user_password_edit_text)).getParent());
        PasswordChangeFragment pw = waitFor(activity, PasswordChangeFragment.class);
        // The current password must equal the one stored at sign-up.
        field(pw, R.id.current_email_or_password_input_linearLayout).setText("firstpass1");
        EditText newPassword = field(pw, R.id.password_change_new_email_input_linearLayout);
        newPassword.setText("secondpass2");
        ViewGroup newArea = pw.getView().findViewById(R.id.password_change_new_email_input_linearLayout);
        InputField confirm = null;
        // The new-password area may hold a second InputField for confirmation; the loop keeps the
        // last child InputField that is not the field already filled, and the confirmation step is
        // skipped when there is none.
        for (int i = 0; i < newArea.getChildCount(); i++) {
            if (newArea.getChildAt(i) instanceof InputField && newArea.getChildAt(i) != newPassword) confirm = (InputField) newArea.getChildAt(i);
        }
        if (confirm != null) confirm.setText("secondpass2");
        tap(pw.getView().findViewById(R.id.do_register_button));
        // The stored password changes only after the request completes, hence a wait rather than
        // an immediate check.
        assertTrue(AppHost.waitUntil(() -> "secondpass2".equals(m.password), 5000));

        // e-mail change: the new address takes effect only with the code sent for it
        activity.navigateTo("Test", "move_user_account_email_change", null);
        EmailChangeFragment mail = waitFor(activity, EmailChangeFragment.class);
        field(mail, R.id.email_change_new_email_input_linearLayout).setText("taro2@example.jp");
        field(mail, R.id.email_reset_email_input_linearLayout).setText("taro2@example.jp");
        tap(mail.getView().findViewById(R.id.do_change_button));
        AuthenticationCodeFragment code = waitFor(activity, AuthenticationCodeFragment.class);
        // Until the code is entered, the new address waits as pendingEmail and the old one stays
        // in effect.
        assertEquals("taro2@example.jp", m.pendingEmail);
        assertEquals("taro@example.jp", m.email);
        // The e-mail change uses its own code, emailCode, separate from the sign-up
        // verificationCode.
        field(code, R.id.authentication_code_input_linearLayout).setText(m.emailCode);
        tap(code.getView().findViewById(R.id.do_register_button));
        waitFor(activity, AccountCompleteFragment.class);
        assertEquals("taro2@example.jp", m.email);

        // logout from the account menu, after the confirmation
        activity.navigateTo("Test", "move_user_account_change", menuArgs);
        menu = waitFor(activity, UserAccountFragment.class);
        tap((View) withText(menu.getView(), activity.getString(R.string.change_user_logout_text)).getParent());
        // The logout row opens a confirmation whose positive button sends the logout; the cast
        // expects the latest dialog to be an AlertDialog.
        AlertDialog confirmLogout = (AlertDialog) ShadowDialog.getLatestDialog();
        confirmLogout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the server's record and the app's saved state must show the logout.
        assertTrue(AppHost.waitUntil(() -> !m.loggedIn, 5000));
        assertTrue(AppHost.waitUntil(() -> !loggedIn(activity), 5000));
    }

    @Test
    public void aKanaNameWithTheLongVowelMarkCanBeEntered() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        signUp(activity, "saburo@example.jp", "saburopass1");
        login(activity, "saburo@example.jp", "saburopass1");
        assertTrue(AppHost.waitUntil(() -> loggedIn(activity), 5000));
        activity.navigateTo("Test", "move_user_account_edit", null);
        UserAccountEditFragment edit = waitFor(activity, UserAccountEditFragment.class);
        EditText kana = field(edit, R.id.last_name_kana_input_linearLayout);
        // The text contains the katakana long vowel mark; reading it back unchanged shows that the
        // field's input rules keep that mark.
        kana.setText("サトー");
        assertEquals("サトー", kana.getText().toString());
    }

    @Test
    public void theAccountEditMadeAnewLetsGoOfTheOldActivity() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        signUp(activity, "shiro@example.jp", "shiropass1");
        login(activity, "shiro@example.jp", "shiropass1");
        assertTrue(AppHost.waitUntil(() -> loggedIn(activity), 5000));
        activity.navigateTo("Test", "move_user_account_edit", null);
        waitFor(activity, UserAccountEditFragment.class);
        // e.g. a language change: the activity and its screens are made anew, the screen's view model is kept
        activity.recreate();
        AppHost.settle(200);
        // After recreate the old instance is destroyed; the new activity is the one the lifecycle
        // monitor reports as resumed.
        RootActivityImpl again = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        UserAccountEditFragment edit = waitFor(again, UserAccountEditFragment.class);
        // Reads the view model's private activity field by reflection; assertSame needs it to
        // point at the new activity, so a view model still holding the destroyed one fails the
        // test.
        Field held = UserProfileViewModel.class.getDeclaredField("activity");
        held.setAccessible(true);
        assertSame(again, held.get(edit.getViewModel$rakuen()));
    }

    @Test
    public void theAccountMenuMadeAnewLetsGoOfTheOldActivity() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        // No login is done here; only the menu's view model is checked.
        activity.navigateTo("Test", "move_user_account_change", null);
        waitFor(activity, UserAccountFragment.class);
        // e.g. a language change: the activity and its screens are made anew, the screen's view model is kept
        activity.recreate();
        AppHost.settle(200);
        RootActivityImpl again = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        UserAccountFragment menu = waitFor(again, UserAccountFragment.class);
        // Both fields are private, so they are read by reflection: first the fragment's viewModel,
        // then that model's rootActivity.
        Field model = UserAccountFragment.class.getDeclaredField("viewModel");
        model.setAccessible(true);
        Field held = AccountViewModel.class.getDeclaredField("rootActivity");
        held.setAccessible(true);
        assertSame(again, held.get(model.get(menu)));
    }

    @Test
    public void passwordResetNeedsTheRegisteredZipCodeAndLeavingEndsTheAccount() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        AccountEndpoints.Member m = signUp(activity, "jiro@example.jp", "jiropass1");

        // reset: the zip code must be the registered one
        activity.navigateTo("Test", "move_user_account_password_reset", null);
        UserAccountPasswordResetFragment reset = waitFor(activity, UserAccountPasswordResetFragment.class);
        field(reset, R.id.password_reset_email_input_linearLayout).setText("jiro@example.jp");
        reset.getView().findViewById(R.id.zip_code_radioButton).performClick();
        // A zip code other than the registered 1500001 from signUp is refused with the reset
        // error, and no temporary password is set.
        field(reset, R.id.zip_code_input_text_linearLayout).setText("9999999");
        tap(reset.getView().findViewById(R.id.do_send_button));
        assertEquals(activity.getString(R.string.error_reset_password), dialogMessage());
        assertNull(m.temporaryPassword);
        field(reset, R.id.zip_code_input_text_linearLayout).setText("1500001");
        tap(reset.getView().findViewById(R.id.do_send_button));
        // The same screen accepts the registered zip code; the reset ends on the completion screen
        // with a temporary password set on the server.
        waitFor(activity, AccountCompleteFragment.class);
        assertNotNull(m.temporaryPassword);

        // leaving: the account is cancelled on the server and can no longer log in
        login(activity, "jiro@example.jp", "jiropass1");
        assertTrue(AppHost.waitUntil(() -> loggedIn(activity), 5000));
        activity.navigateTo("Test", "move_user_account_delete", null);
        DeleteAccountFragment leave = waitFor(activity, DeleteAccountFragment.class);
        // All four checkboxes are ticked before the delete tap.
        for (int id : new int[]{R.id.checkbox1, R.id.checkbox2, R.id.checkbox3, R.id.checkbox4}) {
            leave.getView().findViewById(id).performClick();
        }
        ((EditText) leave.getView().findViewById(R.id.opinion_edit_text)).setText("引っ越しのため");
        tap(leave.getView().findViewById(R.id.do_delete_button));
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirmation is answered only if an AlertDialog is showing, so the test passes
        // whether or not the app asks first.
        if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> m.cancelled, 5000));
        // The opinion text reaches the server unchanged as the cancellation note.
        assertEquals("引っ越しのため", m.cancelNote);
    }
}
