/*
 * Checks the payment card view that OricoCardController builds for the home pager, using card data
 * registered on the StubServer. The controller reads the auth token saved under
 * "webview_auth_token_" plus the app id, asks the server for the card and fills the view. A known
 * token shows the masked number, member number and holder name; a missing or rejected token shows
 * a login button; a holder without a passcode is offered a dialog. showCard mounts the card in the
 * activity's container and refreshes it, and texts() collects its visible strings. The last test
 * rebuilds the activity to check that the dialog survives saved state.
 */
package jp.gartador.rakuen.fragment.orico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.List;

import app.storage.PreferenceStore;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.CarRoadEndpoints;
import jp.gartador.rakuen.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Orico card on the home pager, as CustomPagerAdapter builds it. */
@RunWith(RobolectricTestRunner.class)
public class OricoCardTest {

    private RootActivityImpl activity;
    /**
     * Set by showCard and read by texts(), so texts() needs showCard to have run first.
     */
    private FrameLayout card;

    private CarRoadEndpoints server() {
        return StubServer.endpoints(CarRoadEndpoints.class);
    }

    private List<String> texts() {
        return AppHost.texts(card);
    }

    /** The card as the home pager's Orico page shows it (CustomPagerAdapter.createOricoLayout). */
    private OricoCardController showCard() throws Exception {
        OricoCardController controller = new OricoCardController(activity);
        card = controller.createCardView(new ImageView(activity));
        ((ViewGroup) activity.findViewById(R.id.container)).addView(card);
        // Starts the load from the server. The card is filled later, which is why the tests poll
        // with waitUntil.
        controller.refresh(true);
        return controller;
    }

    @Test
    public void aLoggedInHolderSeesTheMaskedDefaultCard() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The boolean marks whether the holder has a passcode: true here, false in the passcode
        // tests. The fourth value is shown as the card's last four digits.
        server().registerOrico("tok-123", "C0001", true, "4321", "RAKUEN TARO", "M-778");
        PreferenceStore.Companion.getInstance(activity).put("webview_auth_token_" + activity.appId, "tok-123");
        showCard();
        // Only the last four digits are shown, after three masked groups.
        assertTrue(texts().toString(), AppHost.waitUntil(() -> texts().contains("**** **** **** 4321"), 8000));
        assertTrue(texts().contains("M-778"));
        assertTrue(texts().toString(), texts().contains("RAKUEN TARO"));
    }

    @Test
    public void withoutATokenTheLoginImageOpensTheOricoLoginPage() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // With no saved token, the card shows its login button.
        PreferenceStore.Companion.getInstance(activity).remove("webview_auth_token_" + activity.appId);
        showCard();
        assertTrue(AppHost.waitUntil(() -> card.findViewById(R.id.login_imageButton) != null, 8000));
        card.findViewById(R.id.login_imageButton).performClick();
        AppHost.settle(500);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The tap opens a web screen whose MOVE_URL is the app's login URL for the card.
        assertEquals(RootActivityImpl.current_app.ORICO_LOGIN_URL(), shown.getArguments().getString("MOVE_URL"));
    }

    @Test
    public void anUnknownTokenIsDroppedAndTheCardShowsLoggedOut() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        String key = "webview_auth_token_" + activity.appId;
        PreferenceStore.Companion.getInstance(activity).put(key, "expired");
        showCard();
        assertTrue(AppHost.waitUntil(() -> card.findViewById(R.id.login_imageButton) != null, 8000));
        // The server does not know the token, so the controller clears it from the store and shows
        // the logged-out card.
        assertTrue(PreferenceStore.Companion.getInstance(activity).get(key).isEmpty());
    }

    @Test
    public void aHolderWithoutPasscodeIsAskedToRegisterOne() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerOrico("tok-456", "C0002", false, "9999", "RAKUEN HANAKO", "M-1");
        PreferenceStore.Companion.getInstance(activity).put("webview_auth_token_" + activity.appId, "tok-456");
        OricoCardController controller = showCard();
        assertTrue(AppHost.waitUntil(() -> texts().contains("**** **** **** 9999"), 8000));
        // The card image exists once the data has loaded, and tapping it for a holder with no
        // passcode opens the dialog tagged "CustomAlertDialog".
        assertNotNull(controller.getCardImageView());
        controller.getCardImageView().performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CustomAlertDialog") != null, 5000));
    }

    @Test
    public void thePasscodeDialogMadeAnewFromSavedStateShowsItsTextsAndCloses() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        server().registerOrico("tok-456", "C0002", false, "9999", "RAKUEN HANAKO", "M-1");
        PreferenceStore.Companion.getInstance(activity).put("webview_auth_token_" + activity.appId, "tok-456");
        // over the shop categories (the home itself is not yet made anew from saved state)
        Bundle args = new Bundle();
        args.putBoolean("memberToShop", false);
        // Moves to the category screen first, so the rebuild below restores that screen rather
        // than the home.
        activity.navigateTo("SettingFragment", "move_category", args);
        AppHost.settle(1000);
        OricoCardController controller = showCard();
        assertTrue(AppHost.waitUntil(() -> texts().contains("**** **** **** 9999"), 8000));
        controller.getCardImageView().performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CustomAlertDialog") != null, 5000));
        // e.g. a rotation: the activity and the dialog are made anew from saved state
        activity.recreate();
        AppHost.settle(200);
        activity = (RootActivityImpl) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomAlertDialog");
        assertNotNull(dialog);
        // The restored dialog still shows its title from resources, and its action button
        // dismisses it.
        assertEquals(activity.getString(R.string.orico_passcode_dialog_title), ((TextView) dialog.getDialog().findViewById(R.id.title_textView)).getText().toString());
        dialog.getDialog().findViewById(R.id.action_button).performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CustomAlertDialog") == null, 5000));
    }
}
