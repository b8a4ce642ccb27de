/*
 * Exercises the UNIVA point login reached by MOVE_POINT_UNIVA, and the card screen it leads to,
 * against PointEndpoints on the StubServer. The first test opens the login with handleMove and a
 * NavigationButton, as a menu tap would. It then sends a wrong password, which must be refused on
 * the login screen itself, and after that the right password on the same fragment, which must open
 * PointUnivaDetailFragment. The second test switches tabs straight after the login opens, to check
 * that its delayed form build does nothing harmful once the fragment has left the screen.
 */
package app.point.univa;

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
import navigation.NavigationButton;

/** The UNIVA point login (MOVE_POINT_UNIVA) and the card it opens, against the stand-in's point lookup. */
@RunWith(RobolectricTestRunner.class)
public class PointUnivaTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void theCardShowsTheHeldPointsAndAWrongPasswordIsRefused() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        PointEndpoints points = StubServer.endpoints(PointEndpoints.class);
        // Clears earlier cards, then registers one with 3200 held points and 150 lapsing points,
        // leaving the three optional fields null.
        points.reset();
        points.addLookupCard("U0001234", "secret1", 3200, 150, "2026-03-31", null, null, null);
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_POINT_UNIVA;
        activity.handleMove("point_univa", button);
        // The wait includes loginButtonImage being set, because the fields and the button are used
        // directly afterwards.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof PointUnivaFragment
                && ((PointUnivaFragment) shown()).loginButtonImage != null, 8000));
        PointUnivaFragment login = (PointUnivaFragment) shown();

        // a wrong password: refused on the login screen
        login.univaField.setText("U0001234");
        login.passwordField.setText("secret2");
        login.loginButtonImage.performClick();
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_error_univa), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unlike the Cart-Plus login, a refusal keeps the login fragment on screen, so the same
        // instance is reused below with only the password changed.
        assertTrue(shown() instanceof PointUnivaFragment);

        // the card's password: the card shows its points and the points that lapse at the limit
        login.passwordField.setText("secret1");
        login.loginButtonImage.performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof PointUnivaDetailFragment
                && ((PointUnivaDetailFragment) shown()).pointValue != null, 8000));
        PointUnivaDetailFragment card = (PointUnivaDetailFragment) shown();
        // Here the points are shown ungrouped ("3200"), the lapsing points carry a P suffix, and
        // the expiry label names the month of the card's limit date.
        assertEquals("3200", card.pointValue.getText().toString());
        assertEquals("2026年03月末で無効となるポイント", card.expiryLabel.getText().toString());
        assertEquals("150P", card.pointsText.getText().toString());
        points.reset();
    }

    @Test
    public void leavingTheLoginBeforeItIsBuiltDoesNotCrash() throws Exception {
        // Opened through FinderScreens.open, so this test needs no seeded point card.
        activity = app.myshop.FinderScreens.open(NavigationButton.MoveType.MOVE_POINT_UNIVA);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof PointUnivaFragment, 8000));
        // another tab at once, before the login form's delayed build has run
        NavigationButton other = new NavigationButton(activity);
        other.move = NavigationButton.MoveType.MOVE_TICKET;
        activity.handleMove("h2t", other);
        // The 1500 ms settle gives the login form's delayed build time to run after the fragment
        // has left; the test passes when nothing throws and another screen is shown.
        AppHost.settle(1500);
        assertTrue(!(shown() instanceof PointUnivaFragment));
    }
}
