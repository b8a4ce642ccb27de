/*
 * Drives the SMS phone-verification screens in a launched activity against the stub partner
 * server. enterPhone opens the phone screen, fills the three number fields and taps send, then
 * waits for the result dialog tagged with the screen's tag. closeResultDialog dismisses that
 * dialog, which leads to the code screen when sending succeeded. The tests read the code the
 * server sent, or its absence, under the member's padded mobile number and check which screen and
 * dialog follow.
 */
package app.teltalor.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PartnerEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** SMS phone verification: phone entry, the code the server sent, completion. */
@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {
    /**
     * Launched anew before every test by start.
     */
    private RootActivityImpl activity;
    /**
     * Key under which the stub server records this member's phone and code; it is set by
     * enterPhone, so tests must call that first.
     */
    private String mobile;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    private static PartnerEndpoints server() {
        return StubServer.endpoints(PartnerEndpoints.class);
    }

    /**
     * Polls up to 5 s for the current fragment to be of the given type with its view created, then
     * waits 600 ms more so its setup can finish before the test touches it.
     */
    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        assertTrue("not shown: " + type.getSimpleName(), AppHost.waitUntil(() -> type.isInstance(activity.currentFragment)
                && activity.currentFragment.getView() != null, 5000));
        AppHost.settle(600);
        return type.cast(activity.currentFragment);
    }

    private SmsTelFragment enterPhone(String first, String middle, String last) throws Exception {
        Bundle args = new Bundle();
        // Opens the phone screen through the same route name and argument the web screen uses.
        args.putString("API_SMS_PARAM", "1");
        activity.navigateTo("WebFragment", "move_teltalor_sms_tel", args);
        SmsTelFragment tel = waitFor(SmsTelFragment.class);
        // The member's mobile number is zero-padded to seven digits; for example 42 becomes
        // "0000042".
        mobile = String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber());
        tel.phoneFirst.setText(first);
        tel.phoneMiddle.setText(middle);
        tel.phoneLast.setText(last);
        tel.sendButton.performClick();
        // The result dialog is found by the phone screen's tag, so its appearance marks the end of
        // the send.
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tel.tag) != null, 5000);
        AppHost.settle(300);
        return tel;
    }

    /**
     * Finds the ResultDialogFragment currently added and taps its positive button; the assertion
     * fails the test if none is shown.
     */
    private void closeResultDialog() throws Exception {
        ResultDialogFragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // If several are present, the last one in the manager's list is kept.
            if (f instanceof ResultDialogFragment) shown = (ResultDialogFragment) f;
        }
        assertNotNull(shown);
        AlertDialog dialog = (AlertDialog) shown.getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
    }

    @Test
    public void theCodeSentBySmsVerifiesThePhone() throws Exception {
        enterPhone("090", "1234", "5678");
        // The server stores the three entered parts joined with no separator.
        assertEquals("09012345678", server().phone(mobile));
        closeResultDialog();

        TeltaLorSmsCodeFragment code = waitFor(TeltaLorSmsCodeFragment.class);
        String sent = server().smsCode(mobile);
        // No button is tapped: filling the four single-digit fields alone carries the flow on to
        // the completion screen.
        code.digit1.setText(sent.substring(0, 1));
        code.digit2.setText(sent.substring(1, 2));
        code.digit3.setText(sent.substring(2, 3));
        code.digit4.setText(sent.substring(3, 4));
        waitFor(SmsCompleteFragment.class);
        assertTrue(server().isVerified(mobile));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheUserStaysOnTheCodeScreen() throws Exception {
        enterPhone("080", "1111", "2222");
        closeResultDialog();
        TeltaLorSmsCodeFragment code = waitFor(TeltaLorSmsCodeFragment.class);
        String sent = server().smsCode(mobile);
        // The wrong code is "0000" unless the sent code is "0000", in which case it is "1111", so
        // it never matches.
        String wrong = sent.equals("0000") ? "1111" : "0000";
        code.digit1.setText(wrong.substring(0, 1));
        code.digit2.setText(wrong.substring(1, 2));
        code.digit3.setText(wrong.substring(2, 3));
        code.digit4.setText(wrong.substring(3, 4));
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(code.tag) != null, 5000);
        AppHost.settle(300);
        ResultDialogFragment shown = (ResultDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(code.tag);
        // A refused code shows the SMS-send failure dialog under the code screen's tag.
        assertEquals(ResultDialogFragment.DialogType.DialogTypeSmsSendNG, shown.dialogType);
        closeResultDialog();
        assertTrue(activity.currentFragment instanceof TeltaLorSmsCodeFragment);
        assertFalse(server().isVerified(mobile));
    }

    @Test
    public void aNumberThatIsNotAPhoneGetsNoCode() throws Exception {
        SmsTelFragment tel = enterPhone("123", "4567", "8901");
        ResultDialogFragment shown = (ResultDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tel.tag);
        // A number starting with 123 gets the phone-send failure dialog, and the server keeps no
        // code for the member.
        assertEquals(ResultDialogFragment.DialogType.DialogTypeTelSendNG, shown.dialogType);
        closeResultDialog();
        assertTrue(activity.currentFragment instanceof SmsTelFragment);
        assertEquals(null, server().smsCode(mobile));
    }
}
