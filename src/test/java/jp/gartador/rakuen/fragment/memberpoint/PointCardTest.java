/*
 * Tests the member point card, MemberPointFragment2, against PointEndpoints on StubServer, which
 * is reset before each test so a balance comes only from that test's own bookings. Screens are
 * reached by navigateTo with an action, followed by a fixed settle before the container's fragment
 * is read. The QR test also uses HomeEndpoints and PointTest.qr to show a code to the camera.
 * word, shared with PointTest, returns text only for views that are visible and laid out.
 */
package jp.gartador.rakuen.fragment.memberpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment;
import jp.gartador.rakuen.stub.HomeEndpoints;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PointEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** The member point card (move_member_point_card): balance, rank and the card's barcode from api/point/home; points from a shop's QR code. */
@RunWith(RobolectricTestRunner.class)
public class PointCardTest {

    private RootActivityImpl activity;
    private PointEndpoints points;

    @Before
    public void start() throws Exception {
        // Launched with a 2000 ms allowance. The reset right after means bookings from earlier
        // tests never count toward a balance.
        activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        points = StubServer.endpoints(PointEndpoints.class);
        points.reset();
    }

    @Test
    public void cardShowsTheBalanceAndOpensPointUseWithIt() throws Exception {
        // Bookings of 2400 and -150 leave 2250, which the card shows grouped as 2,250.
        points.earn(2400, "本店", "獲得");
        points.earn(-150, "本店", "利用");
        activity.navigateTo("test", "move_member_point_card", null);
        AppHost.settle(3000);
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(card instanceof MemberPointFragment2);
        assertEquals("2,250", ((TextView) card.getView().findViewById(R.id.point_text)).getText().toString());
        assertEquals("レギュラー", ((TextView) card.getView().findViewById(R.id.txt_rank_name)).getText().toString());
        // the own card's page carries the barcode of the member number
        ImageView barcode = card.getView().findViewById(R.id.img_barcode);
        assertNotNull(barcode.getDrawable());
        // the three buttons show their words
        assertEquals("ポイントを入力する", word(card, R.id.input_member_button));
        assertEquals("QRコードを読み取る", word(card, R.id.qr_member_button));
        assertEquals("ポイント履歴を確認する", word(card, R.id.txt_move_history));

        // "ポイントを入力する" hands the balance on to the point input
        card.getView().findViewById(R.id.input_member_button).performClick();
        AppHost.settle(2500);
        Fragment input = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(input instanceof MemberPointFragment);
        // The input screen shows the same 2,250, so the balance was handed on from the card.
        assertEquals("2,250", ((TextView) input.getView().findViewById(R.id.txt_current_point)).getText().toString());
        // a member sees the next and back buttons, not the guests' login button
        assertEquals("次へ", word(input, R.id.input_member_button_login));
        assertEquals("前の画面に戻る", word(input, R.id.previous_screen_button));
        assertFalse(input.getView().findViewById(R.id.input_not_login).isShown());
    }

    @Test
    public void aShopCardWithAThirteenDigitNumberShowsItsNumber() throws Exception {
        // a shop's member card with an EAN-13 number, added as the card screens add one
        activity.navigateTo("test", "insert_membership_number", "4901234567894,1,本店");
        AppHost.settle(1500);
        activity.navigateTo("test", "move_member_point_card", null);
        AppHost.settle(3000);
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(card instanceof MemberPointFragment2);
        // Searches every text in the card's view tree for the number after the No. prefix, and
        // prints all the texts when the check fails.
        assertTrue(AppHost.texts(card.getView()).toString(), AppHost.texts(card.getView()).contains("No.4901234567894"));
    }

    /** The text of a view the user sees (shown and laid out), else null. */
    static String word(Fragment screen, int id) {
        TextView v = screen.getView().findViewById(id);
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 ? v.getText().toString() : null;
    }

    @Test
    public void aScannedQrCodeGivesItsPointsOnTheCard() throws Exception {
        HomeEndpoints home = StubServer.endpoints(HomeEndpoints.class);
        home.reset();
        // A code worth 120 points. With 300 earned first, the balance after the scan must be 300 +
        // 120 = 420.
        home.addQrCode("qr-campaign", 120, "駅前店");
        points.earn(300, "本店", "獲得");
        // Camera permission is granted up front, so the QR button opens the scanner without a
        // prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.navigateTo("test", "move_member_point_card", null);
        AppHost.settle(3000);
        Fragment card = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        card.getView().findViewById(R.id.qr_member_button).performClick();
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QrCodeCameraFragment, 8000));
        AppHost.settle(500);
        // Hands the camera one frame showing the QR code of the campaign text.
        ProcessCameraProvider.supplyFrame(PointTest.qr("qr-campaign"));

        // the code's points are booked and the card, shown again, reads the new balance
        assertTrue(AppHost.waitUntil(() -> points.balance() == 420, 8000));
        assertTrue(AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MemberPointFragment2, 8000));
        AppHost.settle(2000);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // 420 has no grouping separator, since it is below a thousand.
        assertEquals("420", ((TextView) shown.getView().findViewById(R.id.point_text)).getText().toString());
        // Clears the codes again so the campaign added here does not stay on the server.
        home.reset();
    }
}
