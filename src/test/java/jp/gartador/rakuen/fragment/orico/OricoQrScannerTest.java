/*
 * Checks which QR scanner opens when a web page calls launchQRcodeScanner through its JavaScript
 * bridge. A page under the base-URL string resource opens OricoQrCodeScannerFragment. Any other
 * page opens the common QrCodeCameraFragment. openPage loads the page in a WebFragment and returns
 * the object the WebView registered under "android", so the test calls the bridge directly, as
 * page script would. Camera frames are fed in through ProcessCameraProvider.supplyFrame as bitmaps
 * that ZXing renders. After a successful read the app returns to the WebFragment, which receives
 * the decoded text through evaluated JavaScript.
 */
package jp.gartador.rakuen.fragment.orico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.WebBridge;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.fragment.WebFragment;
import jp.gartador.rakuen.fragment.codescanner.QrCodeCameraFragment;
import jp.gartador.rakuen.stub.AppHost;

/** An Orico page asks for a QR scan: the Orico scanner opens, and the code it reads goes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class OricoQrScannerTest {
    /**
     * Set at the start of each test; shown() reads its fragment manager.
     */
    private RootActivityImpl activity;

    /**
     * The fragment currently in the activity's container, or null if none is there.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The page is opened through navigateTo with route "move_web"; MOVE_URL carries the address.
     */
    private WebBridge openPage(String url) throws Exception {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        activity.navigateTo("OricoCardView", "move_web", args);
        // The wait needs both the WebFragment and its view, because the bridge is read from the
        // view's WebView.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment && ((WebFragment) shown()).getView() != null, 8000));
        // Gives the WebView time to register its JavaScript interface before the bridge is read.
        AppHost.settle(500);
        // The object registered under the name "android" is cast to WebBridge so that its scanner
        // method can be called directly.
        return (WebBridge) shadowOf((WebView) ((WebFragment) shown()).getView().findViewById(R.id.webView1)).getJavascriptInterface("android");
    }

    /**
     * Encodes the text as a 300x300 QR matrix and paints each module black or white into an
     * ARGB_8888 bitmap, so the scanner's decoder can read it as a frame.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    @Test
    public void theCodeReadOnAnOricoPageGoesBackToThatPage() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // Camera permission is granted only in this test; the other test only checks which
        // fragment opens.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The path "card/pay" is appended to the base URL, so the page falls under the prefix that
        // selects the dedicated scanner.
        openPage(activity.getString(R.string.orico_base_url) + "card/pay").launchQRcodeScanner();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof OricoQrCodeScannerFragment, 8000));
        // Lets the scanner finish starting before the frame is supplied.
        AppHost.settle(500);
        ProcessCameraProvider.supplyFrame(qr("PAY-5501"));
        // Once a code is read, the scanner closes and the container shows the WebFragment again.
        assertTrue(AppHost.waitUntil(() -> shown() instanceof WebFragment, 8000));
        // The decoded text is passed as a single-quoted argument in a javascript: call. For
        // "PAY-5501" the WebView last evaluates the exact string shown.
        assertEquals("javascript:window.omise.qrcodeScanCompleted('PAY-5501')",
                shadowOf((WebView) ((WebFragment) shown()).getView().findViewById(R.id.webView1)).getLastEvaluatedJavascript());
    }

    @Test
    public void anotherPageKeepsTheCommonScanner() throws Exception {
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // This address is outside the base URL, so the common scanner opens instead.
        openPage("http://127.0.0.1:18480/web/scan").launchQRcodeScanner();
        assertTrue(AppHost.waitUntil(() -> shown() instanceof QrCodeCameraFragment, 8000));
    }
}
