/*
 * Checks that MOVE_SOLVAREN opens SolvaRenTopFragment and that its registButton opens
 * SolvaRenRegistFragment with the explanation text. The test reads the container after fixed
 * pauses instead of polling.
 */
package solvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import navigation.NavigationButton;

/** FuturePay entry (MOVE_SOLVAREN): the entry screen's new-card button opens the card and PIN form. */
@RunWith(RobolectricTestRunner.class)
public class FuturePayTest {

    @Test
    public void entryOpensTheCardAndPinForm() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_SOLVAREN;
        activity.handleMove("solvaren", button);
        // A fixed pause: the check below runs only once, so the screen must have been replaced by
        // then.
        AppHost.settle(2500);
        // Read from R.id.container rather than activity.currentFragment, so the check sees what
        // the fragment manager holds.
        Fragment entry = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(entry instanceof SolvaRenTopFragment);

        entry.getView().findViewById(R.id.registButton).performClick();
        AppHost.settle(2500);
        Fragment regist = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(regist instanceof SolvaRenRegistFragment);
        TextView explain = regist.getView().findViewById(R.id.explainView);
        assertEquals(activity.getString(R.string.future_pay_regist_explain), explain.getText().toString());
    }
}
