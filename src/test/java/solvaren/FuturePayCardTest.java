/*
 * Runs card registration, activation, balance and booking history on a launched RootActivityImpl
 * against SolvaRenEndpoints. start fills that server with one card and its PIN, and reset empties
 * it after each test. Registration uses two screens of the same SolvaRenRegistFragment class,
 * number and PIN first and then activation, and the tests tell them apart by instance. The tests
 * read and change server state directly to check what the app's requests did.
 */
package solvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.storage.AppSettings;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.SolvaRenEndpoints;
import jp.gartador.rakuen.stub.StubServer;
import navigation.NavigationButton;

/** FuturePay cards: registration with card number and PIN, activation, balance and bookings. */
@RunWith(RobolectricTestRunner.class)
public class FuturePayCardTest {
    /**
     * The card number that start adds with PIN 1234; enterCard types it with whatever PIN a test
     * passes.
     */
    private static final String CARD = "6001234567890123";
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        server().addCard(CARD, "1234", "ゴールド", "2030-03-31");
    }

    @After
    public void reset() {
        // Empties what server() holds after every test, and start adds the card back before the
        // next one.
        server().clear();
    }

    private static SolvaRenEndpoints server() {
        return StubServer.endpoints(SolvaRenEndpoints.class);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        // Requires both the type and a created view, since callers go straight to the fragment's
        // widgets.
        assertTrue("not shown: " + type.getSimpleName(), AppHost.waitUntil(() -> type.isInstance(activity.currentFragment)
                && activity.currentFragment.getView() != null, 8000));
        AppHost.settle(500);
        return type.cast(activity.currentFragment);
    }

    private SolvaRenTopFragment openFuturePay() throws Exception {
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_SOLVAREN;
        // The same route the entry test uses: a NavigationButton with move MOVE_SOLVAREN handed to
        // handleMove.
        activity.handleMove("solvaren", button);
        return waitFor(SolvaRenTopFragment.class);
    }

    private SolvaRenRegistFragment enterCard(String pin) throws Exception {
        openFuturePay().getView().findViewById(R.id.registButton).performClick();
        SolvaRenRegistFragment regist = waitFor(SolvaRenRegistFragment.class);
        regist.cardBox.getEditBox().setText(CARD);
        regist.pinBox.getEditBox().setText(pin);
        regist.registerButton.performClick();
        return regist;
    }

    private String usersId() {
        // The user id the app keeps for its appId; the server files a registered card under this
        // id.
        return AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    @Test
    public void aRegisteredAndActivatedCardShowsItsBalanceAndBookings() throws Exception {
        // The balance and points asserted below follow from these rows. The first row's 3000 less
        // the second row's 1200 gives 1,800, and 30 plus 12 gives 42.
        server().addBooking(CARD, "2024-05-01 10:00:00", "預り金チャージ", 3000, 0, 0, 0, 0, 0, 30, 0);
        server().addBooking(CARD, "2024-05-03 12:30:00", "電子マネー利用", 0, 1200, 0, 0, 0, 0, 12, 0);
        SolvaRenRegistFragment numbers = enterCard("1234");
        // The activation step is a new SolvaRenRegistFragment, so the wait needs an instance
        // different from the number form, not just the same class.
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof SolvaRenRegistFragment
                && activity.currentFragment != numbers && activity.currentFragment.getView() != null, 8000));
        AppHost.settle(500);
        SolvaRenRegistFragment activation = (SolvaRenRegistFragment) activity.currentFragment;
        assertEquals(CARD, server().registeredCard(usersId()));
        assertFalse(server().card(CARD).activated);

        // The activation screen's own register button is what activates the card; on success the
        // app leaves the SolvaRenRegistFragment screens.
        activation.registerButton.performClick();
        assertTrue(AppHost.waitUntil(() -> server().card(CARD).activated
                && !(activity.currentFragment instanceof SolvaRenRegistFragment), 8000));

        openFuturePay().getView().findViewById(R.id.userButton).performClick();
        SolvaRenDetailFragment detail = waitFor(SolvaRenDetailFragment.class);
        assertTrue(AppHost.waitUntil(() -> detail.balanceText != null, 8000));
        assertEquals("1,800", detail.balanceText.getText().toString());
        assertEquals("42", detail.pointText.getText().toString());
        assertEquals("ゴールド", detail.rankText.getText().toString());

        detail.historyButton.performClick();
        SolvaRenHistoryFragment history = waitFor(SolvaRenHistoryFragment.class);
        assertTrue(AppHost.waitUntil(() -> history.historyList != null && history.historyList.getAdapter() != null, 8000));
        ListAdapter rows = history.historyList.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) shown.addAll(AppHost.texts(rows.getView(i, null, history.historyList)));
        // The first booking's label is expected as a different text from the one the server holds,
        // while the second's appears as is. Only the date part of each booking time is expected.
        assertTrue(shown.toString(), shown.containsAll(List.of("2024-05-03", "電子マネー利用", "2024-05-01", "電子マネーチャージ")));
    }

    @Test
    public void aBalanceRefusedAtFirstIsShownByAPullToRefresh() throws Exception {
        SolvaRenRegistFragment numbers = enterCard("1234");
        assertTrue(AppHost.waitUntil(() -> activity.currentFragment instanceof SolvaRenRegistFragment
                && activity.currentFragment != numbers && activity.currentFragment.getView() != null, 8000));
        // the card is not activated yet, so the balance inquiry is refused
        activity.navigateTo("Test", "move_solvaren_detail", null);
        SolvaRenDetailFragment detail = waitFor(SolvaRenDetailFragment.class);
        // The refusal shows as an alert, which is dismissed before the refresh.
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        server().card(CARD).activated = true;
        // Calls the refresh handler directly instead of a swipe. No bookings are added in this
        // test, so the points come back as 0.
        detail.onRefresh();
        assertTrue(AppHost.waitUntil(() -> detail.balanceText != null, 8000));
        assertEquals("0", detail.pointText.getText().toString());
    }

    @Test
    public void aWrongPinIsRefusedAndRegistersNothing() throws Exception {
        enterCard("9999");
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        assertEquals(activity.getString(R.string.future_pay_regist_user_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is registered under the user, and the form stays on screen for another try.
        assertNull(server().registeredCard(usersId()));
        assertTrue(activity.currentFragment instanceof SolvaRenRegistFragment);
    }
}
