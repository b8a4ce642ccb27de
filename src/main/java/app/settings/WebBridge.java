/*
 * Exposes eight methods to JavaScript in a WebView. Each forwards a page request, such as opening
 * a scanner or biometric prompt, navigating, or saving an auth token, to the listener currently
 * held by JsBridge's companion. The listener is looked up at each call, so one registered or
 * cleared later takes effect at once, and when none is set the call does nothing.
 */
package app.settings;

import android.webkit.JavascriptInterface;

public class WebBridge {

    @JavascriptInterface
    public final void launchBarcodeScanner() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onLaunchBarcodeScanner();
        }
    }

    @JavascriptInterface
    public final void launchBiometricsAuth() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onLaunchBiometricsAuth();
        }
    }

    @JavascriptInterface
    public final void launchQRcodeScanner() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onLaunchQRcodeScanner();
        }
    }

    @JavascriptInterface
    public final void moveHome() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onMoveHome();
        }
    }

    @JavascriptInterface
    public final void movePointMember() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onMovePointMember();
        }
    }

    /**
     * The page's sendTo argument is passed unchanged to onMoveSmsTel.
     */
    @JavascriptInterface
    public final void moveTeltaLorSmsTel(String sendTo) {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onMoveSmsTel(sendTo);
        }
    }

    @JavascriptInterface
    public final void moveTeltaLorTutorial() {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onMoveTutorial();
        }
    }

    /**
     * The token string goes straight to the listener, with no checks made here.
     */
    @JavascriptInterface
    public final void saveAuthToken(String authToken) {
        JsBridge.BridgeListener callback = JsBridge.Companion.getListener();
        if (callback != null) {
            callback.onSaveAuthToken(authToken);
        }
    }

}
