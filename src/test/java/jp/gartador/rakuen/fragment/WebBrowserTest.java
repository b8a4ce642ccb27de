/*
 * Drives the in-app browser inside a freshly launched app under Robolectric, checking what its
 * WebView, its clients and its JavaScript bridge do. Each test opens a page by navigation and
 * waits until the shadow WebView has recorded a loaded URL. Robolectric's WebView fetches nothing,
 * so fetch() replays the recorded URL and headers against the local StubServer to see what the
 * page would get. Callbacks a real WebView would fire (page start and finish, auth, geolocation,
 * permission and file chooser requests) are called by hand on the clients the shadow holds.
 * Answers reach the page as javascript: strings, which are read back with
 * getLastEvaluatedJavascript.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import app.myshop.FinderScreens;
import app.settings.JsBridge;
import app.settings.WebBridge;
import app.storage.AppSettings;
import app.storage.PreferenceStore;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StubServer;
import jp.gartador.rakuen.stub.WebEndpoints;
import navigation.NavigationButton;

/** The in-app browser (WebFragment) and its JavaScript bridge, reached from the running app. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    /**
     * Every page URL here is built on this loopback address and the StubServer port, so the
     * fragments and fetch() reach the same local server.
     */
    private static final String BASE = "http://127.0.0.1:" + StubServer.PORT;

    /**
     * Relaunched before every test; the helpers read its webFragment field and its fragment
     * container.
     */
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        // Runs before every test, so none inherits another's screen, history or dialogs.
        activity = AppHost.launch(AppHost.launcherIntent(), 3000);
    }

    /** Opens the page the way another screen does ("move_web" with MOVE_URL) and waits for the load. */
    private WebFragment openWeb(String url) throws Exception {
        // MOVE_URL is the key the browser reads the page address from.
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        activity.navigateTo("TopFragment", "move_web", args);
        return waitForLoad();
    }

    /**
     * Polls for up to 8000 until activity.webFragment is a WebFragment with a WebView whose shadow
     * has recorded a loadUrl, and fails the test with the message otherwise. A non-null webView
     * alone is not enough, because the view can exist before any page is asked for.
     */
    private WebFragment waitForLoad() throws Exception {
        assertTrue("the browser did not load a page", AppHost.waitUntil(() -> {
            Fragment f = activity.webFragment;
            return f instanceof WebFragment && ((WebFragment) f).webView != null
                    && shadowOf(((WebFragment) f).webView).getLastLoadedUrl() != null;
        }, 8000));
        return (WebFragment) activity.webFragment;
    }

    /** Opens the My car browser by its class name, as the app's screen router does, and waits for the load. */
    private MyCarWebFragment openMyCarWeb(String url) throws Exception {
        Bundle args = new Bundle();
        args.putString("MOVE_URL", url);
        activity.openScreen("jp.gartador.rakuen.fragment.MyCarWebFragment", args, true);
        assertTrue(AppHost.waitUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof MyCarWebFragment && ((MyCarWebFragment) f).webView != null;
        }, 8000));
        return (MyCarWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns {status as text, body as UTF-8}, e.g. {"401", ...} for a protected path fetched with
     * no credentials. A null headers map sends no extra headers.
     */
    private static String[] fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) headers.forEach(c::setRequestProperty);
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so those are
        // read from the error stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can be null when there is no body; the body is then empty.
        if (in != null) in.transferTo(out);
        return new String[]{String.valueOf(status), out.toString(StandardCharsets.UTF_8)};
    }

    /**
     * Typed access to the StubServer's web endpoints, used to protect paths and to read the log of
     * visits.
     */
    private static WebEndpoints server() {
        return StubServer.endpoints(WebEndpoints.class);
    }

    @Test
    public void homepageTabLoadsThePageFromTheStandIn() throws Exception {
        // Builds the same kind of button the tab bar hands over, with MOVE_WEB and a URL, and
        // routes it through handleMove as a tap would.
        NavigationButton button = new NavigationButton(activity);
        button.move = NavigationButton.MoveType.MOVE_WEB;
        button.url = BASE + "/web/homepage";
        activity.handleMove("homepage", button);
        WebFragment web = waitForLoad();

        ShadowWebView shadow = shadowOf(web.webView);
        String loaded = shadow.getLastLoadedUrl();
        // The check accepts anything after the base path, so only the start of the loaded URL must
        // match.
        assertTrue(loaded, loaded.startsWith(BASE + "/web/homepage"));
        // what the WebView would fetch: the same url with the headers the app added
        String[] page = fetch(loaded, shadow.getLastAdditionalHttpHeaders());
        assertEquals("200", page[0]);
        assertTrue(page[1], page[1].contains("<h1>homepage</h1>"));
        // The last recorded visit is the request fetch just made, so its path shows the server
        // served that page.
        WebEndpoints.Visit visit = server().visits().get(server().visits().size() - 1);
        assertEquals("/web/homepage", visit.path);
    }

    @Test
    public void footerBackAndForwardFollowTheHistory() throws Exception {
        WebFragment web = openWeb(BASE + "/web/first");
        WebView view = web.webView;
        String first = view.getUrl();
        // Robolectric's WebView keeps a history only of the pages it is told have committed, and
        // reports the start and finish of later loads only when asked to
        ShadowWebView shadow = shadowOf(view);
        shadow.pushEntryToHistory(first);
        shadow.performSuccessfulPageLoadClientCallbacks();
        view.loadUrl(BASE + "/web/second");
        shadow.pushEntryToHistory(BASE + "/web/second");
        // Lets work posted to the main looper run before the footer buttons are read.
        AppHost.settle(100);
        // With two history entries and the second one current, back (imageButton1) is on and
        // forward (imageButton2) is off.
        assertTrue(web.rootLayout.findViewById(R.id.imageButton1).isEnabled());
        assertFalse(web.rootLayout.findViewById(R.id.imageButton2).isEnabled());

        web.rootLayout.findViewById(R.id.imageButton1).performClick();
        // The back tap moves the shadow's history to the first entry.
        assertEquals(first, view.getUrl());
        shadow.getWebViewClient().onPageFinished(view, first);   // what the WebView reports after going back
        // Only after the finish callback does the fragment refresh the buttons: at the first
        // entry, back is off and forward is on.
        assertFalse(web.rootLayout.findViewById(R.id.imageButton1).isEnabled());
        assertTrue(web.rootLayout.findViewById(R.id.imageButton2).isEnabled());
        web.rootLayout.findViewById(R.id.imageButton2).performClick();
        assertEquals(BASE + "/web/second", view.getUrl());
    }

    @Test
    public void aPageMovedToInTheOpenBrowserIsLoadedThere() throws Exception {
        WebFragment web = openWeb(BASE + "/web/first");
        Bundle args = new Bundle();
        args.putString("MOVE_URL", BASE + "/web/second");
        // The fragment is already open, so the new MOVE_URL is loaded in its existing WebView.
        web.handleMoveArgs(args);
        String loaded = shadowOf(web.webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(BASE + "/web/second"));
    }

    @Test
    public void basicAuthAnswerIsSentAndRememberedForTheHost() throws Exception {
        // The server now requires this user and password for every path under /web/secure/; the
        // plain fetch proves this with a 401.
        server().protect("/web/secure/", "taro", "pass-1");
        assertEquals("401", fetch(BASE + "/web/secure/page", null)[0]);
        WebFragment web = openWeb(BASE + "/web/secure/page");

        final String[] answer = new String[2];
        // Records the credentials the fragment passes to proceed.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }
        };
        shadowOf(web.webView).getWebViewClient().onReceivedHttpAuthRequest(web.webView, handler, "127.0.0.1", "secure");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.account_edit)).setText("taro");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("pass-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click reaches its listener through the main looper.
        AppHost.settle(100);

        assertEquals("taro", answer[0]);
        // Builds a Basic header from the answer the fragment gave: "user:password" in UTF-8,
        // Base64-encoded, so a 200 proves the fragment passed both fields unchanged.
        String auth = "Basic " + Base64.getEncoder().encodeToString((answer[0] + ":" + answer[1]).getBytes(StandardCharsets.UTF_8));
        String[] page = fetch(BASE + "/web/secure/page", Map.of("Authorization", auth));
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("taro さん"));
        // The account is also stored per host, keyed by the host given to the callback.
        assertEquals("taro", AppSettings.getInstance(activity).getAuthAccount("127.0.0.1"));
    }

    @Test
    public void aPageIsNotContinuedPastACertificateError() throws Exception {
        // Both browser fragments are checked, each with its own WebView client.
        assertFalse(FinderScreens.proceedsPastACertificateError(openWeb(BASE + "/web/first").webView));
        assertFalse(FinderScreens.proceedsPastACertificateError(openMyCarWeb(BASE + "/web/first").webView));
    }

    @Test
    public void onlyTheMyCarSitesPagesReachTheBridge() throws Exception {
        MyCarWebFragment web = openMyCarWeb(BASE + "/web/first");
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // The bridge object registered under the JavaScript name "android".
        WebBridge bridge = (WebBridge) shadowOf(web.webView).getJavascriptInterface("android");
        String key = "webview_auth_token_" + activity.appId;
        // Removes any earlier token so that the first call below has nothing left over to be
        // confused with.
        PreferenceStore.getInstance(activity).remove(key);
        // the user follows a link to another site, whose page has its own call to the same bridge name
        client.onPageStarted(web.webView, "https://www.example.com/", null);
        // The page started last is off the local server, so the bridge drops the call and nothing
        // is stored.
        bridge.saveAuthToken("tok-other");
        assertEquals("", PreferenceStore.getInstance(activity).get(key));
        // Starting a page on the local server makes the bridge accept the next call, which stores
        // the token under the per-app key.
        client.onPageStarted(web.webView, BASE + "/web/second", null);
        bridge.saveAuthToken("tok-mycar");
        assertEquals("tok-mycar", PreferenceStore.getInstance(activity).get(key));
    }

    @Test
    public void geolocationIsAskedOnceAndThenRemembered() throws Exception {
        // The system location permission is granted up front, so only the page-level prompt
        // remains to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WebFragment web = openWeb(BASE + "/web/map");
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        final boolean[] allowed = new boolean[2];
        // allowed[0] records that the callback ran at all, and allowed[1] records the allow flag
        // it was given.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
            allowed[0] = true;
            allowed[1] = allow;
        };
        chrome.onGeolocationPermissionsShowPrompt(BASE, callback);
        // A first request shows a dialog and does not answer the page yet.
        assertFalse(allowed[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100); // the dialog hands the click to its listener through the main looper
        assertTrue(allowed[1]);

        // Clearing the latest dialog makes a second dialog detectable; the repeat request for the
        // same origin must then be answered at once, with allow and no dialog.
        ShadowAlertDialog.reset();
        allowed[0] = false;
        chrome.onGeolocationPermissionsShowPrompt(BASE, callback);
        assertTrue(allowed[0] && allowed[1]);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void geolocationDeniedByTheUserIsNotGranted() throws Exception {
        WebFragment web = openWeb(BASE + "/web/map");
        // A Boolean array, so that null ("never answered") differs from FALSE.
        final Boolean[] allowed = new Boolean[1];
        shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://other.example",
                (origin, allow, retain) -> allowed[0] = allow);
        // The negative button is the user's refusal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    @Test
    public void aPagesCameraRequestGetsTheSystemPromptsAnswer() throws Exception {
        WebFragment web = openWeb(BASE + "/web/camera");
        final String[] answer = new String[1];
        // Records whether the fragment granted or denied a video capture request; the test then
        // checks that this is tied to the CAMERA system permission.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(BASE); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        };
        String[] camera = {Manifest.permission.CAMERA};
        // The same request runs once per system answer. Resetting answer each round keeps a stale
        // "granted" from passing the denied round.
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            answer[0] = null;
            shadowOf(web.webView).getWebChromeClient().onPermissionRequest(request);
            ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, prompt.requestedPermissions[0]);
            // Delivering the result with the prompt's own request code routes it back to the
            // pending page request.
            activity.onRequestPermissionsResult(prompt.requestCode, camera, new int[]{result}); // the user's answer
            assertEquals(result == PackageManager.PERMISSION_GRANTED ? "granted" : "denied", answer[0]);
        }
    }

    @Test
    public void pageQrScanOpensTheScannerAndItsResultIsAnsweredToThePage() throws Exception {
        WebFragment web = openWeb(BASE + "/web/scan");
        WebBridge bridge = (WebBridge) shadowOf(web.webView).getJavascriptInterface("android");
        assertNotNull(bridge);
        // Called as the page would call it from JavaScript; the wait lets the switch to the
        // scanner finish.
        bridge.launchQRcodeScanner();
        AppHost.settle(500);
        Fragment scanner = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertFalse(scanner instanceof WebFragment);
        // The scanner gets OMISE_MESSAGE set to the QR message, and it returns that message with
        // its result.
        assertEquals(JsBridge.MESSAGE_QRCODE_SCANNER, scanner.getArguments().getString("OMISE_MESSAGE"));

        // what the scanner sends back when it has read a code
        Bundle result = new Bundle();
        result.putString("OMISE_MESSAGE", JsBridge.MESSAGE_QRCODE_SCANNER);
        result.putString("QRCODE_RESULT", "SHOP-42");
        // Returning through this move hands the result to the web fragment, which calls the page's
        // completion function with the code, e.g. 'SHOP-42'.
        activity.navigateTo("QrCodeCameraFragment", "move_returns_result_qrcode_to_fragment_web", result);
        AppHost.settle(500);
        assertEquals("javascript:window.omise.qrcodeScanCompleted('SHOP-42')", shadowOf(web.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageCanOpenTheMemberScreen() throws Exception {
        WebFragment web = openWeb(BASE + "/web/member");
        WebBridge bridge = (WebBridge) shadowOf(web.webView).getJavascriptInterface("android");
        // A page call that replaces the browser with a screen whose class name starts with Member.
        bridge.movePointMember();
        AppHost.settle(800);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertFalse(shown instanceof WebFragment);
        assertTrue(shown.getClass().getName(), shown.getClass().getSimpleName().startsWith("Member"));
    }

    @Test
    public void biometricOutcomesReachThePageAsTheirCodes() throws Exception {
        WebFragment web = openWeb(BASE + "/web/pay");
        // The array order gives each outcome its code, which is its index: success 0, error 1,
        // failed 2, cancel 3.
        String[] outcomes = {JsBridge.Companion.getSuccessMessage(), JsBridge.Companion.getErrorMessage(),
                JsBridge.Companion.getFailedMessage(), JsBridge.Companion.getCancelMessage()};
        for (int code = 0; code < outcomes.length; code++) {
            web.sendEvent(outcomes[code], "");
            // sendEvent only queues the script; flushPendingJs runs it, so
            // getLastEvaluatedJavascript can see it.
            web.flushPendingJs();
            assertEquals("javascript:window.omise.biometricsAuthCompleted('" + code + "')",
                    shadowOf(web.webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void anEmptyScanIsReportedAsAFailureAndQuotesAreEscaped() throws Exception {
        WebFragment web = openWeb(BASE + "/web/scan");
        // An empty value becomes the failure call, which takes no argument.
        web.sendEvent(JsBridge.MESSAGE_BARCODE_SCANNER, "");
        web.flushPendingJs();
        assertEquals("javascript:window.omise.barcodeScanFailed()", shadowOf(web.webView).getLastEvaluatedJavascript());
        // A single quote is escaped as \' so the value stays inside the quoted JS string: it's
        // becomes 'it\'s'.
        web.sendEvent(JsBridge.MESSAGE_BARCODE_SCANNER, "it's");
        web.flushPendingJs();
        assertEquals("javascript:window.omise.barcodeScanCompleted('it\\'s')", shadowOf(web.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserOffersCameraAndGalleryAndHandsThePickedFileToThePage() throws Exception {
        WebFragment web = openWeb(BASE + "/web/upload");
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // A single-file request for images; createIntent returns null, so the fragment must build
        // its own chooser.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // true means the fragment has taken the callback and will answer it later.
        assertTrue(shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, callback, params));
        // a first use: the camera permission is asked for, and the grant opens the chooser
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // The grant is recorded on the application before the result is delivered, so permission
        // checks made afterwards agree with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.settle(100);
        // The chooser is started for a result once the grant is handled.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // one chooser: the gallery (one file, as the page's input is single) and the camera
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent gallery = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertFalse(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Returns a picked file as the chooser's result; the fragment passes its data URI to the
        // page's callback.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        AppHost.settle(100);
        assertEquals(photo, chosen[0][0]);
    }
}
