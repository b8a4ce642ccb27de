package jp.gartador.rakuen.fragment.memberpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PointEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** Point use (move_point_input) and point history (move_history_point) against the stand-in's balance. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {

    private RootActivityImpl activity;
    private PointEndpoints points;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        points = StubServer.endpoints(PointEndpoints.class);
        points.reset();
    }

    private Fragment open(String action) throws Exception {
        activity.navigateTo("test", action, null);
        AppHost.settle(2500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void pointInputShowsTheBalanceAndRefusesMoreThanIt() throws Exception {
        points.earn(1500, "本店", "獲得");
        points.addCard("ポイントカード", "本店");
        Fragment input = open("move_point_input");
        assertTrue(input instanceof MemberPointFragment);
        TextView balance = input.getView().findViewById(R.id.txt_current_point);
        assertEquals("1,500", balance.getText().toString());

        // 2,000 points on a 3,000 yen bill: more than the balance, the error popup opens
        ((EditText) input.getView().findViewById(R.id.edtAmountInput)).setText("3000");
        ((EditText) input.getView().findViewById(R.id.edtPointInput)).setText("2000");
        input.getView().findViewById(R.id.input_member_button_login).performClick();
        AppHost.settle(500);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup != null && popup.isShowing());
        popup.findViewById(R.id.txt_close_error).performClick();
        AppHost.settle(1000);
        assertFalse(popup.isShowing());

        // 500 points on 3,000 yen: the stand-in counts 1 point per 100 yen paid in money
        ((EditText) input.getView().findViewById(R.id.edtPointInput)).setText("500");
        input.getView().findViewById(R.id.input_member_button_login).performClick();
        AppHost.settle(2500);
        Fragment confirm = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(confirm instanceof AmountConfirmationFragment);
        assertEquals("3,000", text(confirm, R.id.txt_amount_point));
        assertEquals("500ポイント", text(confirm, R.id.txt_use_point));
        assertEquals("25ポイント", text(confirm, R.id.txt_expected_point));
        assertEquals(1500, points.balance());
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsBookingsAndTheBalance() throws Exception {
        points.earn(500, "本店", "獲得");
        points.earn(-200, "本店", "利用");
        points.earn(40, "駅前店", "獲得");
        Fragment history = open("move_history_point");
        assertTrue(history instanceof PointHistoryFragment);
        assertEquals("340", ((TextView) history.getView().findViewById(R.id.tv_number_of_balance)).getText().toString());

        // the "all" page lists the three bookings and the closing sample row
        Fragment all = history.getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView rows = all.getView().findViewById(R.id.rv_points);
        assertEquals(4, rows.getAdapter().getItemCount());
    }
}
