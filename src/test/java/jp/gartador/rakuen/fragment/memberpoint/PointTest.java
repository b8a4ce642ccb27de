/*
 * Tests point use and point history against PointEndpoints on StubServer, which is reset before
 * each test. open navigates with an action and returns the container's fragment after a fixed
 * settle. The use tests fill in amount and points on MemberPointFragment, move on to
 * AmountConfirmationFragment, and then tap its QR button so that scan can show
 * QrCodeCameraFragment a code drawn by qr. Balances are read back from the server to check when
 * points were used and when they were not.
 */
package jp.gartador.rakuen.fragment.memberpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PointEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** Point use (move_point_input, then the shop's QR code) and point history (move_history_point) against the stand-in's balance. */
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

    /**
     * Waits a fixed 2500 ms and returns whatever fragment fills the container; the caller checks
     * its type.
     */
    private Fragment open(String action) throws Exception {
        activity.navigateTo("test", action, null);
        AppHost.settle(2500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void pointInputShowsTheBalanceAndRefusesMoreThanIt() throws Exception {
        points.earn(1500, "本店", "獲得");
        // A card is added before the input screen opens; the balance comes from the 1500 earned.
        points.addCard("ポイントカード", "本店");
        Fragment input = open("move_point_input");
        assertTrue(input instanceof MemberPointFragment);
        TextView balance = input.getView().findViewById(R.id.txt_current_point);
        assertEquals("1,500", balance.getText().toString());

        // 2,000 points on a 3,000 yen bill: more than the balance, the error popup opens
        ((EditText) input.getView().findViewById(R.id.edtAmountInput)).setText("3000");
        ((EditText) input.getView().findViewById(R.id.edtPointInput)).setText("2000");
        // For a member this button is the step to the confirmation, despite its id.
        input.getView().findViewById(R.id.input_member_button_login).performClick();
        AppHost.settle(500);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The error popup is a plain Dialog, so it is found through ShadowDialog rather than
        // ShadowAlertDialog.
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
        // 3,000 - 500 = 2,500 paid in money, and 2,500 / 100 = 25 points expected.
        assertEquals("25ポイント", text(confirm, R.id.txt_expected_point));
        // Reaching the confirmation uses no points; the balance stays at 1500 until the shop's QR
        // code is scanned.
        assertEquals(1500, points.balance());
    }

    @Test
    @Config(qualifiers = "de")
    public void aDeviceThatGroupsWithDotsStillGroupsWithCommasAndTakesTheAmount() throws Exception {
        points.earn(1500, "本店", "獲得");
        points.addCard("ポイントカード", "本店");
        Fragment input = open("move_point_input");
        assertEquals("1,500", text(input, R.id.txt_current_point));
        EditText amount = input.getView().findViewById(R.id.edtAmountInput);
        amount.setText("3000");
        // The field regroups its own text as it is typed, so 3000 reads 3,000 in the input itself.
        assertEquals("3,000", amount.getText().toString());
        ((EditText) input.getView().findViewById(R.id.edtPointInput)).setText("500");
        input.getView().findViewById(R.id.input_member_button_login).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof AmountConfirmationFragment, 8000));
        assertEquals("3,000", text(shown(), R.id.txt_amount_point));
    }

    @Test
    public void theShopsQrCodeUsesThePointsAndAWrongCodeIsRefused() throws Exception {
        points.earn(700, "本店", "獲得");
        points.addCard("ポイントカード", "本店");
        points.addShop("shop-ekimae", "駅前店");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Fragment input = open("move_point_input");
        ((EditText) input.getView().findViewById(R.id.edtAmountInput)).setText("4500");
        ((EditText) input.getView().findViewById(R.id.edtPointInput)).setText("300");
        input.getView().findViewById(R.id.input_member_button_login).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof AmountConfirmationFragment, 8000));
        assertEquals("QRコードを読み取る", PointCardTest.word(shown(), R.id.txt_qr_amount_confirmation));
        assertEquals("戻る", PointCardTest.word(shown(), R.id.txt_move_success));

        // a code that is no shop's: refused, nothing used
        scan("shop-unknown");
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the app's own string for a code that matches no shop.
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error), shadowOf(refusal).getMessage().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Still 700: a refused code uses nothing.
        assertEquals(700, points.balance());

        // the shop's code: 300 points used on 4,500 yen, 42 earned on the 4,200 paid in money
        activity.navigateTo("test", "page_back", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof AmountConfirmationFragment, 8000));
        scan("shop-ekimae");
        assertTrue(AppHost.waitUntil(() -> shown() instanceof AmountSuccessFragment, 8000));
        AppHost.settle(500);
        assertEquals("42", text(shown(), R.id.txt_point_ani));
        assertEquals("駅前店", text(shown(), R.id.txt_shop_name_success));
        assertEquals("ホームへ戻る", PointCardTest.word(shown(), R.id.move_home_success));
        // 700 - 300 + 42 = 442 on the server after the shop's scan.
        assertEquals(442, points.balance());
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the confirmation's QR button and shows the camera a QR code of this text. */
    private void scan(String code) throws Exception {
        shown().getView().findViewById(R.id.txt_qr_amount_confirmation).performClick();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof QrCodeCameraFragment, 8000));
        AppHost.settle(500);
        ProcessCameraProvider.supplyFrame(qr(code));
    }

    /** A picture of a QR code of this text (PointCardTest shows it to the camera too). */
    static Bitmap qr(String code) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /**
     * Unlike PointCardTest.word, it reads the text whether or not the view is shown or laid out.
     */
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
        // 500 - 200 + 40 = 340.
        assertEquals("340", ((TextView) history.getView().findViewById(R.id.tv_number_of_balance)).getText().toString());

        // the "all" page lists the three bookings and the closing sample row
        Fragment all = history.getChildFragmentManager().findFragmentByTag("f0");
        RecyclerView rows = all.getView().findViewById(R.id.rv_points);
        assertEquals(4, rows.getAdapter().getItemCount());
        // all four rows are laid out, and the reload icon and the back button show
        assertEquals(4, rows.getChildCount());
        assertTrue(history.getView().findViewById(R.id.iv_reload).getHeight() > 0);
        assertEquals("ポイントカードへ戻る", PointCardTest.word(all, R.id.btn_back));
    }
}
