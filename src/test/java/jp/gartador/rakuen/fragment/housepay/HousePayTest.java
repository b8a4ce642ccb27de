/*
 * Drives the login form reached from the web screen through the "move_housepay_login" move, using
 * accounts registered on the StubServer's CarRoadEndpoints. logIn fills the e-mail and password
 * and taps login, and shown() then reads whatever fragment holds the container. Success is seen as
 * a move to a screen that carries MOVE_URL and HOUSEPAY_TOKEN; failures leave the form showing
 * with text in its error field. One test feeds the keyboard callbacks by hand to check the spacer
 * row and the focus.
 */
package jp.gartador.rakuen.fragment.housepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CarRoadEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HousePay login: the account's e-mail and password open the HousePay web page with the token. */
@RunWith(RobolectricTestRunner.class)
public class HousePayTest {

    private RootActivityImpl activity;

    /**
     * Read again on every call, because navigation replaces the fragment in the container.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private CarRoadEndpoints server() {
        return StubServer.endpoints(CarRoadEndpoints.class);
    }

    private void logIn(String email, String password) throws Exception {
        activity.navigateTo("WebFragment", "move_housepay_login", null);
        // Waits for the view as well as the fragment, since the fields are found through it.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof HousePayFragment && shown().getView() != null, 5000));
        View root = shown().getView();
        ((EditText) root.findViewById(R.id.email_input_editText)).setText(email);
        ((EditText) root.findViewById(R.id.password_input_editText)).setText(password);
        root.findViewById(R.id.login_button).performClick();
    }

    private String error() {
        return ((TextView) shown().getView().findViewById(R.id.error_textView)).getText().toString();
    }

    @Test
    public void theAccountsPasswordOpensTheHousePayPageWithItsToken() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The server will accept only this e-mail and password pair.
        server().registerHousePay("tenant@mail.example", "pass1234");
        logIn("tenant@mail.example", "pass1234");
        // Leaving the login fragment is the sign that the login succeeded.
        assertTrue(AppHost.waitUntil(() -> !(shown() instanceof HousePayFragment), 8000));
        assertEquals(activity.getString(R.string.housepay_web_login_url), shown().getArguments().getString("MOVE_URL"));
        // the token handed on is a 10-letter prefix and the server's token in Base64
        String token = shown().getArguments().getString("HOUSEPAY_TOKEN");
        // Drops the 10-letter prefix and decodes the rest as Base64 with no line breaks, read as
        // UTF-8; the result must equal the token the server issued for this account.
        String decoded = new String(Base64.decode(token.substring(10), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertEquals(server().housePayToken("tenant@mail.example"), decoded);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerHousePay("owner@mail.example", "right");
        logIn("owner@mail.example", "wrong");
        // The server's rejection text appears in the error field, and the form stays on screen.
        assertTrue(AppHost.waitUntil(() -> error().contains("正しくありません"), 8000));
        assertTrue(shown() instanceof HousePayFragment);
    }

    @Test
    public void aMalformedAddressIsRefusedBeforeAnyRequest() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // No account is registered, so the only thing that can produce the message is the local
        // address check.
        logIn("not-an-address", "pass1234");
        AppHost.settle(500);
        assertEquals(activity.getString(R.string.error_validation_email), error());
    }

    @Test
    public void theKeyboardLeavesRoomBelowTheFormAndClosingItLeavesTheFields() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        activity.navigateTo("WebFragment", "move_housepay_login", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof HousePayFragment && shown().getView() != null, 5000));
        ViewGroup form = shown().getView().findViewById(R.id.login_LinearLayout);
        int rows = form.getChildCount();
        // what the keyboard detector reports when a 300 px keyboard opens
        ((HousePayFragment) shown()).onHeightChanged(300, Configuration.ORIENTATION_PORTRAIT);
        assertEquals(rows + 1, form.getChildCount());
        assertEquals(300, form.getChildAt(rows).getLayoutParams().height);
        View password = shown().getView().findViewById(R.id.password_input_editText);
        password.requestFocus();
        // and when it closes again: the form takes the focus from the fields
        ((HousePayFragment) shown()).onVisibilityChanged(false);
        assertTrue(form.isFocused());
    }
}
