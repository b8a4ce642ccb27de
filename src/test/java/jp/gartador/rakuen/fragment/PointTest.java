/*
 * Robolectric tests of point lookup against the stub server. The first checks the lookup form's
 * refusals, decodes the barcode strip's bitmap with ZXing and opens the code popup. The second
 * seeds a card holder with earned points and sends the form with a wrong and then the right kana
 * through lookUp, which reads any refusal dialog the card screen shows. The text helpers walk
 * views depth first, and lastAlert reads and dismisses the newest alert so the next check can't
 * read it again.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.point.CartPlusPopupFragment;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.PointEndpoints;
import jp.gartador.rakuen.stub.StubServer;

/** Point lookup (PointFragment, move_point): the login form's checks and the member's barcode popup. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {

    @Test
    public void lookupChecksTheFormAndShowsTheMembersBarcode() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        activity.navigateTo("test", "move_point", null);
        AppHost.settle(2500);
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof PointFragment);
        PointFragment point = (PointFragment) screen;

        // empty form, then a mail address without "@": each refusal names what is wrong
        point.loginButton.performClick();
        // lastAlert dismisses each refusal, so the next read gets the dialog that follows it.
        assertEquals(activity.getString(R.string.point_mail_name_null), lastAlert());
        // Only the mail lacks its '@' and the kana is filled, so the format refusal is the one
        // expected.
        point.mailField.setText("taro.example.jp");
        point.nameField.setText("ヤマダタロウ");
        point.loginButton.performClick();
        assertEquals(activity.getString(R.string.point_chek_format_mail), lastAlert());

        // tapping the barcode strip opens the code popup once, with the member number's digits
        FrameLayout barcodeFrame = (FrameLayout) point.pointFrame.getChildAt(2);
        // The strip is pointFrame's third child and its barcode the drawable of that frame's first
        // child; a change in that layout order breaks these lookups.
        assertNotNull(((ImageView) barcodeFrame.getChildAt(0)).getDrawable());
        // the strip's barcode carries the app name (settings' app_name) and the member id
        android.graphics.Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) ((ImageView) barcodeFrame.getChildAt(0)).getDrawable()).getBitmap();
        // Row-major ARGB pixels with the width as stride, as RGBLuminanceSource takes them;
        // HybridBinarizer and MultiFormatReader then find the code without being told its format.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        assertEquals("Rakuen" + RootActivityImpl.memberInfo.getMemberId(), new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText());
        // Two taps before any settle; afterwards the popup is found under the tag Tag and
        // dialogShown must be set.
        barcodeFrame.performClick();
        barcodeFrame.performClick();
        AppHost.settle(1000);
        assertTrue(point.dialogShown);
        CartPlusPopupFragment popup = (CartPlusPopupFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // %1$07d pads the mobile number to seven digits with leading zeros, 1234 giving 0001234,
        // and needs an integer value.
        String expected = String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber());
        // The first text view inside the popup's frame, depth first.
        assertEquals(expected, firstText(popup.getDialog().findViewById(R.id.layout_dialog_frame)));
        // Dismissing the popup must clear dialogShown again.
        popup.dismiss();
        AppHost.settle(500);
        assertTrue(!point.dialogShown);
    }

    @Test
    public void lookupOpensTheHoldersPointCard() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        PointEndpoints points = StubServer.endpoints(PointEndpoints.class);
        // Reset first so points or holders from earlier tests can't change the balance or the
        // match.
        points.reset();
        // 1250 points earned at one shop is the balance the card must show.
        points.earn(1250, "本店", "獲得");
        points.addCardHolder("taro@example.jp", "ヤマダタロウ");

        // a wrong kana: the card screen refuses with 認証エラー and goes back to the lookup
        assertEquals("認証エラー", lookUp(activity, "taro@example.jp", "ヤマダハナコ"));
        // Time for the lookup screen to return once the refusal has been tapped away.
        AppHost.settle(1500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PointFragment);

        // the holder's mail and kana: the card shows the balance, the expiry a year on and the rank
        assertEquals(null, lookUp(activity, "taro@example.jp", "ヤマダタロウ"));
        java.util.List<String> texts = new java.util.ArrayList<>();
        allTexts(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView(), texts);
        // The expiry is today plus one year, written like the card with zero-padded month and day.
        java.time.LocalDate limit = java.time.LocalDate.now().plusYears(1);
        assertTrue(texts.toString(), texts.contains("1250"));
        assertTrue(texts.toString(), texts.contains(String.format("%d年%02d月%02d日", limit.getYear(), limit.getMonthValue(), limit.getDayOfMonth())));
        assertTrue(texts.toString(), texts.contains("シルバー"));
        // the points, date and rank lie on the card, above the barcode strip that follows it
        PointDetailFragment card = (PointDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Top of the barcode strip; every card child from index 1 on must end at or above it,
        // while child 0 is not checked.
        int barcodeTop = card.pointFrame.getChildAt(2).getTop();
        for (int i = 1; i < card.cardFrame.getChildCount(); i++) {
            assertTrue(i + ": " + card.cardFrame.getChildAt(i).getBottom() + " > " + barcodeTop, card.cardFrame.getChildAt(i).getBottom() <= barcodeTop);
        }
    }

    /** Sends the lookup form; returns the card screen's refusal (its dialog's message, tapped away) or null. */
    private static String lookUp(RootActivityImpl activity, String mail, String kana) throws Exception {
        // Navigates afresh on every call, so each lookup starts on a new lookup screen with only
        // the fields set here.
        activity.navigateTo("test", "move_point", null);
        AppHost.settle(2000);
        PointFragment point = (PointFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        point.mailField.setText(mail);
        point.nameField.setText(kana);
        point.loginButton.performClick();
        AppHost.settle(3000);
        // The card screen opens even for a wrong kana; the refusal comes from it, not from the
        // form.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PointDetailFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog, or the newest one already closed, counts as success and returns null.
        if (dialog == null || !dialog.isShowing()) return null;
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The positive button closes the refusal before the caller checks that the lookup screen
        // is back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    private static void allTexts(android.view.View view, java.util.List<String> out) {
        // Every TextView counts, buttons and hidden views included, in preorder.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) allTexts(group.getChildAt(i), out);
        }
    }

    private static String firstText(android.view.View view) {
        // An empty text still returns, so it ends the search instead of falling through to a later
        // text.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = firstText(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }

    private static String lastAlert() {
        // Assumes an alert has been shown; dismissing it keeps a later call from reading the same
        // one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }
}
