/*
 * Tests the ZR market login screen under Robolectric. openLogin launches the root activity and
 * sends a MOVE_ZRMARKET navigation button through handleMove. Each test then polls the container
 * fragment through shown() until the login fragment exists. One test submits with only a username
 * and expects the error text and an emptied username field. The other presses back before the
 * form's delayed build and expects the home fragment.
 */
package app.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.TopFragment;
import jp.gartador.rakuen.stub.AppHost;
import navigation.NavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZR market (My bike) login from the menu: both fields are required. */
@RunWith(RobolectricTestRunner.class)
public class ZuttorideMarketTest {

    /**
     * Set only by openLogin, so each test calls openLogin before it uses shown().
     */
    private RootActivityImpl activity;

    /**
     * Looks the fragment up again on every call, so a polling lambda always sees the screen that
     * currently fills R.id.container.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Adds the parent before its children, depth first, so the list follows layout order; the
     * submit lookup below depends on that order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void openLogin() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_ZRMARKET;
        activity.handleMove("zrmarket", button);
    }

    @Test
    public void aMissingPasswordShowsTheErrorAndClearsTheForm() throws Exception {
        openLogin();
        // Waits for passwordInput as well as the fragment type, because the fields are filled in
        // after the fragment is already shown.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ZuttorideMarketLoginFragment
                && ((ZuttorideMarketLoginFragment) shown()).passwordInput != null, 8000));
        ZuttorideMarketLoginFragment login = (ZuttorideMarketLoginFragment) shown();
        login.usernameInput.setText("rider01");
        List<View> all = new ArrayList<>();
        collect(login.getView(), all);
        View tap = null;
        // Scans from the position just after passwordInput and keeps the first clickable
        // ImageView, taken to be the button laid out after the password field.
        for (int i = all.indexOf(login.passwordInput) + 1; i < all.size() && tap == null; i++) {
            if (all.get(i) instanceof ImageView && all.get(i).hasOnClickListeners()) tap = all.get(i);
        }
        tap.performClick();
        assertEquals(View.VISIBLE, login.errorText.getVisibility());
        assertEquals("", login.usernameInput.getText().toString());
    }

    @Test
    public void leavingTheLoginAtOnceReturnsToTheHome() throws Exception {
        openLogin();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof ZuttorideMarketLoginFragment && shown().getView() != null, 8000));
        // back before the form's build, 700 ms after the view, has run
        activity.onBackPressed();
        // Waits longer than the form's delayed build, so the check sees the screen that remains
        // once that pending work has had its chance to run.
        AppHost.settle(1000);
        assertTrue(shown() instanceof TopFragment);
    }
}
