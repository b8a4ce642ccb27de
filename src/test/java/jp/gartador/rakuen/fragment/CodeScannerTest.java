/*
 * Runs the camera scanner screens on pictures that the test draws with ZXing. The activity
 * navigates to a scanner, and the test waits until that scanner is the fragment in R.id.container.
 * ProcessCameraProvider.supplyFrame then hands the scanner a bitmap of a code. Success is read
 * from state the scanner updates: the member card number in RootActivityImpl.memberInfo, or the
 * alert dialog shown for a refused QR code. setUp launches the app and grants CAMERA first, so
 * every scanner starts with the permission already held.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.codescanner.BarcodeCameraFragment;
import jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera scanners: the picture the camera sees is a code drawn by the test. */
@RunWith(RobolectricTestRunner.class)
public class CodeScannerTest {

    private RootActivityImpl activity;

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Turns ZXing's BitMatrix into a black-on-white bitmap. The bitmap takes the matrix's own
     * size, which can exceed w and h when the code needs more room.
     */
    private static Bitmap draw(String text, BarcodeFormat format, int w, int h) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            // pixels is row-major: the cell at (x, y) goes to index y * width + x. For example, x
            // 3 and y 2 in a 400-wide matrix give index 803.
            for (int x = 0; x < m.getWidth(); x++) pixels[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        bitmap.setPixels(pixels, 0, m.getWidth(), 0, 0, m.getWidth(), m.getHeight());
        return bitmap;
    }

    @Before
    public void setUp() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Granted before any scanner opens, so no permission prompt stands between the navigation
        // and the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void theMemberCardScannerReadsTheCardNumber() throws Exception {
        activity.navigateTo("", "move_barcode", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof BarcodeCameraFragment, 8000));
        // The half-second settle lets the scanner finish starting before the frame is supplied.
        AppHost.settle(500);
        ProcessCameraProvider.supplyFrame(draw("8800123456", BarcodeFormat.CODE_128, 400, 400));
        assertTrue(AppHost.waitUntil(() -> "8800123456".equals(RootActivityImpl.memberInfo.getCardNumber1()), 8000));
    }

    @Test
    public void theMemberCardScannerReadsTheCardAfterACodeOfAnotherFormat() throws Exception {
        activity.navigateTo("", "move_barcode", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof BarcodeCameraFragment, 8000));
        AppHost.settle(500);
        // A CODE_39 frame comes first, then a CODE_128 frame with a different number. The wait
        // passes only once the second number is stored, so the scanner must still be reading
        // frames after the first one.
        ProcessCameraProvider.supplyFrame(draw("8800123456", BarcodeFormat.CODE_39, 400, 400));
        AppHost.settle(500);
        ProcessCameraProvider.supplyFrame(draw("8800654321", BarcodeFormat.CODE_128, 400, 400));
        assertTrue(AppHost.waitUntil(() -> "8800654321".equals(RootActivityImpl.memberInfo.getCardNumber1()), 8000));
    }

    @Test
    public void aQrCodeOfAnotherAppIsRefused() throws Exception {
        activity.navigateTo("", "move_qrcode", null);
        assertTrue(AppHost.waitUntil(() -> shown() instanceof QrCodeCameraFragment, 8000));
        AppHost.settle(500);
        // No dialog exists before the frame is supplied, so the dialog waited for below can only
        // come from the scan.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ProcessCameraProvider.supplyFrame(draw("otherapp.77", BarcodeFormat.QR_CODE, 300, 300));
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is recognised by its message, the dialog_qrcode_exist_error string, and not
        // merely by a dialog appearing.
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error),
                shadowOf(dialog).getMessage().toString());
    }
}
