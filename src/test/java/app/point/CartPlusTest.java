/*
 * Logs in through the Cart-Plus screen and checks the point card that it opens, with the
 * StubServer's PointEndpoints holding a single lookup card. logIn navigates by the
 * move_login_cart_plus key, fills in the mail and password fields, taps login and waits for
 * PointCardFragment. The card screen opens even for a wrong password, and that screen is where the
 * error dialog shows, so both attempts go through the same helper. The test must launch the
 * activity before logIn is called.
 */
package app.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PointEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** The Cart-Plus login (move_login_cart_plus) and the point card it opens, against the stand-in's point lookup. */
@RunWith(RobolectricTestRunner.class)
public class CartPlusTest {

    /**
     * Assigned by AppHost.launch in the test; logIn and shown() read it.
     */
    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Sends the login form and waits for the card screen. */
    private PointCardFragment logIn(String mail, String password) throws Exception {
        activity.navigateTo("test", "move_login_cart_plus", null);
        // The wait also requires loginButton to be set, because the fields are then used directly
        // without a null check.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof CartPlusLoginFragment
                && ((CartPlusLoginFragment) shown()).loginButton != null, 8000));
        CartPlusLoginFragment login = (CartPlusLoginFragment) shown();
        login.mailField.setText(mail);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof PointCardFragment, 8000));
        return (PointCardFragment) shown();
    }

    @Test
    public void theCardShowsTheHeldPointsAndAWrongPasswordIsRefused() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        PointEndpoints points = StubServer.endpoints(PointEndpoints.class);
        // The reset drops cards that an earlier test registered, so only this card can match.
        points.reset();
        points.addLookupCard("hanako@example.jp", "pass1234", 12345, 0, "2026-03-31", "1", "0901234567", "山田花子,ゴールド,2026");

        // a wrong password: the card screen reports that its data did not load
        logIn("hanako@example.jp", "pass9999");
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal carries dialog_error_mes, and its positive button is clicked to close the
        // dialog before the second login.
        assertEquals(activity.getString(R.string.dialog_error_mes), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the card's password: the points and the limit date on the card
        PointCardFragment card = logIn("hanako@example.jp", "pass1234");
        assertTrue(AppHost.waitUntil(() -> card.pointCountText != null, 8000));
        // The 12345 held points are shown grouped by thousands, as "12,345".
        assertEquals("12,345", card.pointCountText.getText().toString());
        assertEquals("2026年03月31日", card.pointLabel.getText().toString());
        // A second reset leaves no card behind for later tests.
        points.reset();
    }
}
