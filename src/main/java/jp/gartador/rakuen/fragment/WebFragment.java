/*
 * Hosts one WebView screen inside RootActivityImpl. For each navigation it decides whether to load
 * the URL in place, rewrite it, or hand it to another app, and it links page callbacks to native
 * features: biometric prompts, file choosers, geolocation, camera capture and basic auth. onCreate
 * reads the arguments into flags and creates the JsBridge. onCreateView then starts a worker
 * thread whose run method posts setupWebView and bindButtons to the main thread, and setupWebView
 * chooses how the first URL is loaded. Later loads arrive through handleMoveArgs on the same
 * WebView. skipMove is shared by the scanner launches, sendEvent, onPageFinished and
 * handleMoveArgs, and the geolocation fields carry one permission request across onResume.
 */
package jp.gartador.rakuen.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.settings.JsBridge;
import app.settings.NavigationTitle;

import app.brightness.BrightnessController;
import app.ctc.CtcManager;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import app.storage.PermissionManager;
import app.storage.PermissionRequester;
import app.storage.PermissionResultListener;
import app.storage.PreferenceStore;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.omiseapp.data.repository.TrackingRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so onCreateView can hand the fragment to a worker thread, and
 * JsBridge.BridgeListener so calls from the page's bridge land here: auth token, scanners,
 * biometrics, site changes and navigation moves. Most fields are per-screen flags written in
 * onCreate, handleMoveArgs or onResume and read by setupWebView, onPageFinished and the navigation
 * icon logic. The UI reflects changes to them only when those methods next run.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, JsBridge.BridgeListener {

    /**
     * The url pattern1.
     */
    String urlPattern1;

    /**
     * The url pattern2.
     */
    String urlPattern2;

    /**
     * The url pattern3.
     */
    String urlPattern3;

    /**
     * The customViewCallback.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * The relative layout of this fragment.
     */
    RelativeLayout rootLayout;

    /**
     * The linear layout.
     */
    LinearLayout toolbarLayout;

    /**
     * The url of start page.
     */
    String originalUrl;

    /**
     * The web view.
     */
    WebView webView;

    /**
     * The current url.
     */
    String currentUrl;

    /**
     * The customView.
     */
    private View customView;

    /**
     * The savedSystemUiVisibility.
     */
    private int savedSystemUiVisibility;

    /**
     * The root activity.
     */
    RootActivityImpl activity;

    /**
     * The resources.
     */
    Resources resources;

    /**
     * Single-Uri file callback, served by onFileChosen together with filePathCallbacks;
     * onFileChosen passes it the Uri even when that Uri is null, and then clears it.
     */
    private ValueCallback pendingValueCallback;

    /** filePathCallback value. */
    public static ValueCallback filePathCallback;
    /** filePathCallback value. */
    public static ValueCallback filePathCallbacks;

    /**
     * The pending Flag.
     */
    public boolean pendingFlag;

    /**
     * The access Flag.
     */
    boolean accessFlag = false;

    /**
     * The setting Flag.
     */
    boolean settingFlag = false;

    /**
     * The register Flag.
     */
    boolean registerFlag = false;

    /**
     * The urlMatched Flag.
     */
    boolean urlMatched = false;

    /**
     * The api link Flag.
     */
    boolean apiLinkFlag = false;

    /**
     * The removeNavigationFlag Flag.
     */
    boolean removeNavigationFlag = false;

    /**
     * The customActionFlag Flag.
     */
    boolean customActionFlag = false;

    /** The Request code. */
    private final int requestCode = 1002;

    /**
     * Whether the current url is a member url.
     */
    boolean loginMemberUrl = false;

    /**
     * The shake flag.
     */
    boolean shakeFlag = false;

    /**
     * The footer flag.
     */
    boolean footerFlag = false;

    /**
     * The small footer flag.
     */
    boolean smallFooterFlag = false;

    /**
     * The move shop flag.
     */
    boolean moveShopFlag = false;

    /**
     * The timelineHowto flag.
     */
    boolean timelineHowtoFlag = false;

    /**
     * The univa token flag.
     */
    boolean univaTokenFlag = false;

    /**
     * The customViewShowing.
     */
    public boolean customViewShowing = true;

    /**
     * The skip move.
     */
    boolean skipMove = false;

    /** JsBridge. */
    private JsBridge jsBridge;

    /** BackKey Event Callback. */
    private OnBackPressedCallback backCallback;

    /**
     * The extra parameters.
     */
    private Map extraParams = null;

    /**
     * The use navigation title.
     */
    private boolean useNavigationTitle = false;

    /**
     * The navigation title data.
     */
    public NavigationTitle navigationTitleData = null;

    /**
     * True only while an ACCESS_FINE_LOCATION request started from the geolocation dialog is
     * outstanding. It keeps a second request from starting and tells onResume to read the outcome;
     * onResume then resets it.
     */
    private boolean geolocationPending = false;
    /** Result of the pending geolocation request: -1 none, 0 denied, 1 granted. */
    private int geolocationDecision = -1;
    /**
     * Origin of the page whose location request is parked. onResume answers for it, and
     * onGeolocationPermissionsShowPrompt compares a new origin against it to decide whether
     * geolocationDecision still applies.
     */
    private String geolocationOrigin = null;
    /**
     * WebView callback kept from the prompt so that onResume can answer it after the system
     * permission dialog has closed.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;

    /** Housepayネイティブログイン: 次画面からのトークン */
    private String housepayToken = "";
    /**
     * Paired with housepayToken. injectTokens writes both only when neither is empty, and clears
     * both once the first page has finished loading.
     */
    private String housepayRefreshToken = "";

    /**
     * The WebViewClient.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        // Older string-based overload. Both overloads delegate to handleUrl, so a URL is routed
        // the same way whichever one the WebView version calls.
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String newUrl) {
            return handleUrl(webView, newUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl().toString());
        }

        // Returns true when the URL is dealt with here: sent to an external app, reloaded in a
        // changed form, or dropped. It returns false only for an http(s) URL that may load
        // unchanged in this WebView. Non-web schemes never load in the WebView: intent and
        // android-app URLs go to a matching app or the store, and any other scheme is offered to
        // the system as ACTION_VIEW.
        private boolean handleUrl(WebView view, String newUrl) {
            if (newUrl.startsWith("http:") || newUrl.startsWith("https:")) {
                // PDF URLs go to whatever app handles ACTION_VIEW for them instead of being shown
                // in the WebView.
                if (newUrl.endsWith(".pdf")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                    return true;
                }
                // resolveUrl appends the member parameter to keyword-listed URLs. The resolved
                // form is what the blocked-pattern check and the navigation title see.
                String resolvedUrl = resolveUrl(newUrl);
                // With external browsing enabled, a URL that matches one of the activity's blocked
                // patterns leaves the app instead of loading here.
                if (RootActivityImpl.appConfig3.isExternalBrowserEnabled()) {
                    if (activity.containsBlockedPattern(resolvedUrl)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl)));
                        return true;
                    }
                }
                if (useNavigationTitle) {
                    updateNavigationTitle(resolvedUrl);
                }
                // When resolveUrl changed the URL, the changed one is loaded and the original
                // navigation is cancelled by returning true. Returning false here would load the
                // URL without the member parameter.
                if (!newUrl.equals(resolvedUrl)) {
                    view.loadUrl(resolvedUrl);
                    return true;
                }
                // An unchanged http(s) URL falls through to the WebView's own loading.
                return false;
            } else if (newUrl.startsWith("intent:") || newUrl.startsWith("android-app:")) {
                try {
                    // Parses the intent: URI into an Intent; its action, package and extras come
                    // from the URI text itself.
                    Intent intent = Intent.parseUri(newUrl, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding CATEGORY_BROWSABLE and clearing any component or selector named
                        // in the URI leaves resolution to activities that declare the browsable
                        // category.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    PackageManager packageManager = activity.getPackageManager();
                    // If no activity resolves, openMarket gets the intent's package so the store
                    // opens at that app; with no package it opens the store front page. In every
                    // case the method ends by returning true.
                    if (packageManager != null && intent != null && intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        String packageName = intent != null ? intent.getPackage() : "";
                        openMarket(packageName);
                    }
                } catch (URISyntaxException e) {
                    // A malformed intent URI is logged, and the navigation is still cancelled by
                    // the final return true.
                    SentryLogcatAdapter.e(tag, "URISyntaxException occurred:", e);
                }
            } else {
                try {
                    // URIをパースする
                    Uri uri = Uri.parse(newUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                } catch (Exception e) {
                    // 未知のカスタムスキームは無視する
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Second token write for the load, this time with clearing. Only the first page that
            // finishes loading gets the tokens; onPageStarted has already written them once for
            // that same load.
            injectTokens(view, true);
            // The back and forward buttons follow the WebView history after each load. A button
            // with nowhere to go is disabled and shows the disabled image chosen in
            // setButtonImage.
            if (view.canGoBack()) {
                ((ImageButton) toolbarLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton) toolbarLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }

            if (view.canGoForward()) {
                ((ImageButton) toolbarLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton) toolbarLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
            // jsBridgeから呼び出されたらフラグが立ってるのでフッター入れ替えなしにする
            if(!skipMove) {
                if (RootActivityImpl.appConfig3.isWebFooterEnabled()) {
                    // The web footer is hidden when CommonMethod reports the finished URL as being
                    // on its excluded list.
                    boolean footerHidden = !CommonMethod.isNotInExcludedList(url);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(footerHidden ? View.GONE : View.VISIBLE);
                }
                if (RootActivityImpl.appConfig3.isUrlFilterEnabled()) {
                    // With the URL filter on, the content fragment is shown only while the
                    // finished URL contains one of the configured content URLs.
                    boolean visible = containsAllowedUrl(url);
                    activity.setContentFragmentVisible(visible);
                }
            }
            // 常時輝度制御
            BrightnessController.Companion.getOrCreate(activity).updateBrightness(url, false, false);

            // Closes the loading dialog that onCreate or handleMoveArgs opened.
            activity.setLoadingDialog(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Writes the tokens as the load starts, without clearing them, so they are written
            // again when the same load finishes.
            injectTokens(view, false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors reported through this older callback only produce a toast; nothing else
            // changes.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Every auth challenge opens the credential dialog. The handler is answered once:
            // proceed with the entered values on OK, cancel on the cancel button or when the
            // dialog is cancelled.
            showAuthDialog(host, new HttpAuthCallback() {
                @Override
                public void onCredentials(String account, String password) {
                    handler.proceed(account, password);
                }

                @Override
                public void onCancel() {
                    handler.cancel();
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            // Specify the AlertDialog style
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog has only a cancel action. Pressing it cancels the load and asks the
            // activity to go one page back; until then the handler stays unanswered.
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setNegativeButton(R.string.ofuro_search_security_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            activity.navigateTo(tag, "page_back", null);
                        }
                    });
            builder.create().show();
        }
    };

    /**
     * Adds the member parameter through CommonMethod.appendMemberParam when the URL is on the
     * keyword list; any other URL comes back unchanged.
     */
    private String resolveUrl(String url) {
        if (CommonMethod.isInKeywordList(url)) {
            url = CommonMethod.appendMemberParam(activity, url);
        }
        return url;
    }

    /**
     * Takes one trimmed name=value cookie and, if the name is a key of cookieParams, stores the
     * value in extraParams under that key, creating the map on first use. With a sid key, sid=abc
     * stores sid→abc. sid= splits to a single element and is rejected. a=b=c keeps b as the value.
     */
    private void storeCookieParam(String cookieString) {
        if (cookieString == null || cookieString.isEmpty() || !cookieString.contains("=")) {
            return;
        }
        String[] keyAndValue = cookieString.split("=");
        if (!isValidParamPair(keyAndValue)) {
            return;
        }
        String key = keyAndValue[0];
        String value = keyAndValue[1];
        // Keys are compared exactly, case included. A later cookie with the same name overwrites
        // the earlier value.
        for (String param : (Set<String>) RootActivityImpl.appConfig3.cookieParams.keySet()) {
            if (param.equals(key)) {
                if (extraParams == null) {
                    extraParams = new HashMap();
                }
                extraParams.put(param, value);
            }
        }
    }

    /**
     * Matches by substring against every entry of contentUrls. An unreadable entry is logged and
     * skipped, and a null or empty list means no URL counts as allowed.
     */
    private boolean containsAllowedUrl(String url) {
        if (RootActivityImpl.appConfig3.contentUrls != null && RootActivityImpl.appConfig3.contentUrls.length() > 0) {
            for (int i = 0; i < RootActivityImpl.appConfig3.contentUrls.length(); i++) {
                try {
                    if (url.contains(RootActivityImpl.appConfig3.contentUrls.getString(i))) {
                        return true;
                    }
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(tag, "JSONException occurred:", e);
                }
            }
        }
        return false;
    }

    /**
     * Checks a split result: it needs at least two elements, and both the first and the second
     * must be non-empty. [sid] and [empty, x] fail; [sid, abc] passes, as does a longer array
     * whose first two entries are filled.
     */
    private boolean isValidParamPair(String[] paramPair) {
        if (1 == paramPair.length) {
            return false;
        }
        if (paramPair[0] == null || paramPair[0].isEmpty()) {
            return false;
        }
        if (1 < paramPair.length && (paramPair[1] == null || paramPair[1].isEmpty())) {
            return false;
        }
        return true;
    }

    /**
     * Clears this app's stored access token before moving to the member screen. Later reads of the
     * token then see it empty; setupWebView, for instance, applies the URL rules in that case.
     */
    @Override
    public void onMovePointMember() {
        if (activity != null) {
            AppSettings appSettings = AppSettings.getInstance(activity);
            appSettings.setAccessToken(activity.appId, "");
            activity.navigateTo(tag, "move_member", null);
        }
    }

    /**
     * Builds a prompt whose callbacks run on the main executor. Each outcome is reported to the
     * page through sendEvent, and any script the bridge queued is then run with flushPendingJs.
     * Both steps touch the WebView, which must be used from the main thread.
     */
    private BiometricPrompt createBiometricPrompt() {
        Executor executor = ContextCompat.getMainExecutor(requireActivity());

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // User cancel and system cancel both send the cancel message. Missing hardware or
                // no enrolled biometrics send the error message. The two lockouts only show a
                // dialog and send nothing to the page. Every other code sends the failed message
                // with the error text.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        // ユーザーがキャンセルした場合
                        sendEvent(JsBridge.Companion.getCancelMessage(), errString); // JavaScriptにキャンセル情報を送信
                        flushPendingJs();
                        break;

                    case BiometricPrompt.ERROR_LOCKOUT:
                        // 認証に失敗しすぎてロックアウト状態 30秒間
                        activity.showAlertDialog(
                                resources.getString(R.string.dialog_notification_title),
                                resources.getString(R.string.biometric_lock_30),
                                resources.getString(R.string.dialog_button_close)
                        );
                        break;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        // 認証に失敗しすぎて完全にロックアウトされた
                        activity.showAlertDialog(
                                resources.getString(R.string.dialog_notification_title),
                                "lock forever",
                                resources.getString(R.string.dialog_button_close)
                        );
                        break;

                    case BiometricPrompt.ERROR_CANCELED:
                        // ユーザーがダイアログをキャンセルしたか他のエラーで中断された
                        sendEvent(JsBridge.Companion.getCancelMessage(), errString); // JavaScriptに中断情報を送信
                        flushPendingJs();
                        break;

                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                        // 生体認証が利用できない場合
                        sendEvent(JsBridge.Companion.getErrorMessage(), errString);
                        flushPendingJs();
                        break;

                    case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                    case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                    case BiometricPrompt.ERROR_VENDOR:
                    default: // その他のエラー
                        sendEvent(JsBridge.Companion.getFailedMessage(), errString); // JavaScriptに失敗情報を送信
                        flushPendingJs();
                        break;
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // 認証成功時の処理
                super.onAuthenticationSucceeded(result);
                // Success passes the AuthenticationResult object itself; how it is turned into
                // script is up to JsBridge.handleMessage.
                sendEvent(JsBridge.Companion.getSuccessMessage(), result); // JavaScriptに成功情報を送信
                flushPendingJs();
            }

            @Override
            public void onAuthenticationFailed() {
                // 認証失敗時の処理
                super.onAuthenticationFailed();
                // Called for each rejected attempt while the prompt stays open, so the page can
                // receive several failed messages before a final success or error.
                sendEvent(JsBridge.Companion.getFailedMessage(), ""); // JavaScriptに失敗情報を送信
                flushPendingJs();
            }
        };

        // Built on the activity, so the prompt follows the activity's lifecycle rather than this
        // fragment's.
        return new BiometricPrompt(activity, executor, callback);
    }

    /**
     * Set web view button image
     *
     * @param button               ImageButton
     * @param enabledImageFilePath enabled image file path
     * @param disableImageFilePath disable image file path
     */
    private void setButtonImage(ImageButton button, String enabledImageFilePath, String disableImageFilePath) {
        Bitmap bitmap;
        File targetFile;
        // Images are read from the app image directory plus the relative path, for example
        // web/homepage_controll_back.png. Both are scaled by the activity zoom, so a 40×40 bitmap
        // at zoom 1.5 becomes 60×60.
        targetFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + enabledImageFilePath);
        bitmap = BitmapLoader.loadBitmap(targetFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap,
                    bitmap.getWidth() * activity.getZoomScale(),
                    bitmap.getHeight() * activity.getZoomScale());
        }

        BitmapDrawable enableButton = new BitmapDrawable(resources, bitmap);
        StateListDrawable button_drawable = new StateListDrawable();

        // With no disabled image, only the enabled state gets a drawable. imageButton3 and
        // imageButton4 are set up this way, and nothing in this class disables them.
        if (disableImageFilePath.isEmpty()) {
            button_drawable.addState(new int[]{android.R.attr.state_enabled}, enableButton);
        } else {
            targetFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + disableImageFilePath);
            Bitmap disableBitmap = BitmapLoader.loadBitmap(targetFile.getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                disableBitmap = CommonMethod.scaleBitmap(disableBitmap,
                        disableBitmap.getWidth() * activity.getZoomScale(),
                        disableBitmap.getHeight() * activity.getZoomScale());
            }
            BitmapDrawable disableButton = new BitmapDrawable(resources, disableBitmap);
            button_drawable.addState(new int[]{android.R.attr.state_enabled}, enableButton);
            // The negated attribute matches the disabled state, which onPageFinished sets on the
            // back and forward buttons when the history allows no move.
            button_drawable.addState(new int[]{-android.R.attr.state_enabled}, disableButton);
        }
        button.setImageDrawable(button_drawable);
    }

    /**
     * Allowing DEVICE_CREDENTIAL lets the user fall back to the device PIN, pattern or password.
     * For that reason no negative button text is set, since the biometric library rejects one in
     * this combination. Confirmation is not required, so a passive biometric succeeds without an
     * extra tap.
     */
    private BiometricPrompt.PromptInfo createPromptInfo() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(resources.getString(R.string.biometric_title))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL) // 認証タイプの指定 弱生体認証、デバイス証明
                .build();
    }

    /**
     * Parse query
     */
    private Map parseQuery(String query) {
        // Returns null for a null or empty query, which appendQueryParams takes as a reason to
        // leave the URL alone. Otherwise each &-separated pair becomes one entry. a=1&b gives a→1
        // and b→empty; =5 gives an empty key→5; a=1=2 keeps 1. A repeated key keeps its last
        // value, and the HashMap does not keep the original order.
        if (query == null || query.isEmpty()) {
            return null;
        }
        Map map = new HashMap<>();
        String[] keyValuePairs = query.split("&");
        for (String pair : keyValuePairs) {
            String[] keyValue = pair.split("=");

            String key = keyValue[0];
            if (key == null || key.isEmpty()) {
                key = "";
            } else {
                key = keyValue[0];
            }

            String value = "";
            if (1 < keyValue.length) {
                value = keyValue[1];
                if (value == null || value.isEmpty()) {
                    value = "";
                } else {
                    value = keyValue[1];
                }
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Set up WebView
     */
    private void setupWebView() {
        // Must run on the main thread, after onCreateView has inflated rootLayout and after
        // onCreate has created jsBridge; run posts it there. It finds the views, installs both
        // clients, applies the settings, loads currentUrl through one of several branches and then
        // lays out the footer.
        toolbarLayout = (LinearLayout) rootLayout.findViewById(R.id.web_frame);
        webView = (WebView) toolbarLayout.findViewById(R.id.webView1);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The page asked for a new window. Instead of creating one, the href of the
                // focused node is read into a message from the WebView's handler and opened in an
                // external app, and false tells the WebView no window was made. The WebView calls
                // this method only because setSupportMultipleWindows(true) is set further down.
                Message result = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(result);

                String url = result.getData().getString("url");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return false;
            }

            // シングルファイルチューザ対応
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fileChooserCallback, FileChooserParams fileChooserParams) {
                // The WebView callback goes to the activity and the choose_file move is requested.
                // Returning true tells the WebView that the callback will be answered later.
                activity.openFileChooser(webView, fileChooserCallback, fileChooserParams);
                callback.navigateTo(tag, "choose_file", null);
                return true;
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Shown whenever the WebView withdraws a pending geolocation request.
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String button = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonMethod.showAlert(getActivity(), title, message, button);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // A decision left over from a permission round trip applies only to the same
                // origin. A request from another origin discards it and takes the normal path.
                if (geolocationDecision != -1 && !origin.equals(geolocationOrigin)) {
                    geolocationDecision = -1;
                }
                // 権限リクエストの結果が返ってきた後の再呼び出し
                if (geolocationDecision != -1) {
                    // onResume sets geolocationDecision to 1 or 0 after answering the parked
                    // callback. If the WebView asks again for that origin, the same answer is
                    // repeated, a grant is also saved for the origin, and the decision is reset so
                    // later prompts go through the dialog logic.
                    if (geolocationDecision == 0) {
                        callback.invoke(origin, false, false);
                    } else {
                        AppSettings.getInstance(activity).saveGeolocationPermission(origin, "allowed_geolocation_permission");
                        callback.invoke(origin, true, false);
                    }
                    geolocationDecision = -1;
                    return;
                }

                // A saved grant for the origin skips the dialog only while the app still holds
                // ACCESS_FINE_LOCATION. If the system permission was revoked, the dialog is shown
                // again.
                String savedPermission = AppSettings.getInstance(activity).getGeolocationPermission(origin);
                final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                final boolean granted = RootActivityImpl.hasPermissions(activity, permissions);
                if (!TextUtils.isEmpty(savedPermission) && granted) {
                    callback.invoke(origin, true, false);
                    return;
                }

                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String no = getActivity().getResources().getString(R.string.dialog_button_no);
                // Yes grants at once when the app already holds the permission. Otherwise it
                // starts one system request with code 1003 and parks the origin and callback;
                // onResume later checks the permission itself rather than reading a request
                // result. setCancelable(false) keeps back from closing the dialog without an
                // answer.
                new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (granted) {
                                    AppSettings.getInstance(activity).saveGeolocationPermission(origin, "allowed_geolocation_permission");
                                    callback.invoke(origin, true, false);
                                } else if (!geolocationPending) {
                                    // 結果はonResumeで受け取る
                                    geolocationPending = true;
                                    geolocationOrigin = origin;
                                    geolocationCallback = callback;
                                    ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
                                }
                            }
                        }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false);
            }

            //PermissionRequests
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only capture requests get special handling. Video capture, alone or with audio,
                // goes through the camera permission flow, and CameraPermissionCallback later
                // grants or denies it. Audio without video is denied. Any other resource goes to
                // the base implementation, which denies it.
                Uri origin = request.getOrigin();
                for (String resource : request.getResources()) {
                    switch (resource) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            // 再申請するパーミッションのリストを渡し、許可した時に処理を行うためのコールバックを登録する
                            int PERMISSION_REQUEST_CODE = 9000;
                            PermissionRequester.PermissionRequestBuilder requestBuilder =
                                    new PermissionRequester.PermissionRequestBuilder(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE,
                                            new CameraPermissionCallback(origin, request, PERMISSION_REQUEST_CODE));
                            requestBuilder.setRationaleDialog(getString(R.string.error_permission_dialog_title), getString(R.string.error_permission_dialog_camera_message))
                                    .setErrorDialog(getString(R.string.error_permission_dialog_title), getString(R.string.error_permission_dialog_camera_error));
                            PermissionManager.Companion.getInstance().start(activity, requestBuilder.build());
                            return;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            // Audio is allowed only as part of a video request. When video is also
                            // present the loop moves on and the video case starts the flow, so
                            // [audio, video] and [video, audio] end the same way.
                            if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                                request.deny();
                                return;
                            }
                            break;
                        default:
                            super.onPermissionRequest(request);
                    }
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                super.onPermissionRequestCanceled(request);
            }

            /**
             * process startup
             *
             * @param view     View
             * @param callback WebChromeClient.CustomViewCallback
             */
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // if a view already exists then hide it instead
                if (customViewShowing && customView != null) {
                    // A second show request while a custom view is on screen hides the current one
                    // instead of stacking another.
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewShowing = true;
                // Saves the current system UI flags so onHideCustomView can restore them. The
                // view, typically fullscreen video, is then put on the window's decor view above
                // all other content on a black background.
                savedSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                customViewCallback = callback;
                customView.setBackgroundColor(Color.rgb(0, 0, 0));
                ((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // hide the status bar
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                // hide the navigation
                activity.setNavigationVisible(false);
                // The footer stays hidden while the custom view is up; onHideCustomView makes it
                // visible again whatever its earlier state.
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
            }

            /**
             * process finish
             */
            @Override
            public void onHideCustomView() {
                // customViewShowing stops a second hide. The callback must be told the view is
                // gone so the WebView can go back to inline display.
                if (customViewShowing) {
                    ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
                    customView = null;
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    // show the navigation
                    activity.setNavigationVisible(true);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                    customViewShowing = false;
                }
            }

        });
        // Web Setting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
        // JavaScript has to be on for the android bridge added further down to be reachable.
        // JavaScriptCanOpenWindowsAutomatically lets scripts ask for windows, which onCreateWindow
        // then sends to an external app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Wide viewport together with overview mode shows a page zoomed out to the screen width at
        // first.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setDomStorageEnabled(true);
        String userAgent = webView.getSettings().getUserAgentString();
        // The suffix is added to the WebView's default user agent, so pages see the usual browser
        // string followed by PalletApp.
        userAgent += " PalletApp";
        webView.getSettings().setUserAgentString(userAgent);

        //　ズームを許可するか Boolean
        webView.getSettings().setBuiltInZoomControls(true);

        // Pinch zoom is enabled, while the on-screen zoom buttons are hidden further down.
        webView.getSettings().setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, such as images,
            // instead of blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportMultipleWindows(true);

        // The JS interface object is created only if it is missing, then exposed to page scripts
        // as window.android.
        if (jsBridge.getJsInterface() == null) {
            jsBridge.createJsInterface();
        }
        webView.addJavascriptInterface(jsBridge.getJsInterface(), "android");

        // ズームコントロールを隠す
        webView.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Before Android N the geolocation database lives in an app directory, created if it
            // is absent; later versions manage it themselves.
            File databaseDirectory = getActivity().getDir("localstorage", 0);
            if (!databaseDirectory.exists()) {
                databaseDirectory.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databaseDirectory.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);
        // Third-party cookies are accepted only when the activity has a CookieManager; onPause
        // flushes the cookies.
        if (activity.cookieManager != null) {
            activity.cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Must run before the load branches: it fills extraParams from cookies already stored for
        // currentUrl, and appendQueryParams then uses them.
        applyCookieParams();


        // With the API link flag and a pending mypage request nothing is loaded directly.
        // CtcManager fetches the mypage URL, and onMypageLoaded passes it to handleMoveArgs with
        // ACCESS set, which does the load. The other CtcManager callbacks are left empty here.
        if (apiLinkFlag && activity.isMypageRequested) {
            new CtcManager(getActivity(), new CtcManager.CtcCallback() {
                @Override
                public void onRegistered(String errorBody) {
                }

                @Override
                public void onLoggedIn(String errorBody) {
                }

                @Override
                public void onMypageLoaded(String moveUrl) {
                    String url = new String(moveUrl);
                    Bundle args = new Bundle();
                    args.putString("MOVE_URL", url);
                    args.putString("ACCESS", "1");
                    handleMoveArgs(args);
                }

                @Override
                public void onUnregistered(String updateMemo) {
                }

                @Override
                public void onStatusChecked(String confirmMemo) {
                }

                @Override
                public void onCardChecked(String cardCategoryInfoString) {
                }
            }).requestMypage();
        } else if (currentUrl == null || currentUrl.equals("")) {
        } else if (currentUrl.equals(RootActivityImpl.appInfo.getPaymentUrl())) {
            // The payment URL loads with the client id and secret from appInfo as headers, and
            // skips the URL rules and cookie parameters.
            String uid = RootActivityImpl.appInfo.getPaymentClientId();
            String secret = RootActivityImpl.appInfo.getPaymentClientSecret();
            final Map<String, String> extraHeader = new HashMap<String, String>();
            extraHeader.put("X-Pallet-Client-Id", uid);
            extraHeader.put("X-Pallet-Client-Secret", secret);
            webView.loadUrl(currentUrl, extraHeader);
        } else if (RootActivityImpl.appInfo.isPalletEnabled() && loginMemberUrl) {
            AppSettings appSettings = AppSettings.getInstance(getContext());
            // loginMemberUrl and univaTokenFlag are computed in onResume, so these branches see
            // the values from the latest resume. The token goes in a header. An empty token makes
            // the URL rules run first, and they may rewrite currentUrl before it loads.
            String token = appSettings.getAccessToken(activity.appId);
            final Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("X-BizPalletStore-Token", token);
            if ("".equals(token)) applyUrlRules();
            webView.loadUrl(currentUrl, extraHeaders);
        } else if (univaTokenFlag) {
            AppSettings appSettings = AppSettings.getInstance(getContext());
            String token = appSettings.getAccessToken(activity.appId);
            final Map<String, String> extraHeaders = new HashMap<String, String>();
            // A URL that matches a univa pattern loads with the access token as a Univa-Token
            // header and no URL rewriting.
            extraHeaders.put("Univa-Token", token);
            webView.loadUrl(currentUrl, extraHeaders);
        } else {
            if (activity.appendMembersQuery) {
                String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));
                if (currentUrl.contains("?") && !currentUrl.contains("&members")) {
                    currentUrl += "&members=" + memberNumber;
                } else if (!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                    currentUrl += "?members=" + memberNumber;
                }
            } else if (activity.isFragmentShown) {
                // When the activity's isFragmentShown is set, the teltalor_url_store_query text is
                // replaced by the session id before the URL rules run.
                if (currentUrl.contains(getResources().getString(R.string.teltalor_url_store_query))) {
                    String sessionId = activity.getSessionId();
                    currentUrl = currentUrl.replace(getResources().getString(R.string.teltalor_url_store_query), sessionId);
                }
                applyUrlRules();
            } else {
                applyUrlRules();
            }
            // Cookie-derived values are applied last, after the member and rule changes, so they
            // see the final query.
            currentUrl = appendQueryParams(currentUrl);
            webView.loadUrl(currentUrl);
        }

        webView.setScrollContainer(true);
        // settingFlag hides the web footer outright. footerFlag also hides it, but gives the
        // WebView a bottom margin of 220 px times zoom, so 330 px at zoom 1.5. Otherwise the
        // footer is set up when config enables it, and footerFlag takes precedence over
        // smallFooterFlag.
        if (settingFlag) {
            ((LinearLayout) rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);
        } else if (footerFlag) {
            LinearLayout web_footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams webLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webLayoutParam.bottomMargin = (int) (220.0f * activity.getZoomScale());
            web_footer.setVisibility(View.GONE);
            webView.setLayoutParams(webLayoutParam);
        } else if (!settingFlag) {
            if (!RootActivityImpl.appConfig3.isWebFooterEnabled()) {
                ((LinearLayout) rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);
            } else {
                //settings button image
                setButtonImage((ImageButton) toolbarLayout.findViewById(R.id.imageButton1), "web/homepage_controll_back.png", "web/homepage_controll_back_disabled.png");
                setButtonImage((ImageButton) toolbarLayout.findViewById(R.id.imageButton2), "web/homepage_controll_next.png", "web/homepage_controll_next_disabled.png");
                // With the open-browser option, imageButton3 opens the page externally and
                // imageButton4 reloads. Without it, imageButton3 reloads and imageButton4 is made
                // INVISIBLE, so it still takes up its space.
                ImageButton button_left_right = (ImageButton) toolbarLayout.findViewById(R.id.imageButton3);
                // webview common method left button setting
                if (RootActivityImpl.appConfig2.isOpenBrowserButtonEnabled()) {
                    setButtonImage(button_left_right, "web/homepage_controll_out.png", "");
                } else  {
                    setButtonImage(button_left_right, "web/homepage_controll_reload.png", "");
                }
                button_left_right = (ImageButton) toolbarLayout.findViewById(R.id.imageButton4);
                // webview common method right button setting
                if (RootActivityImpl.appConfig2.isOpenBrowserButtonEnabled()) {
                    setButtonImage(button_left_right, "web/homepage_controll_reload.png", "");
                } else {
                    button_left_right.setVisibility(View.INVISIBLE);
                }
                if (smallFooterFlag) {
                    LinearLayout web_footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                    // The small footer is 50 dp tall, and its bottom margin is the content footer
                    // height minus 15 dp, both scaled by zoom. At density 2 and zoom 1 that is 100
                    // px high with a margin of the footer height minus 30 px.
                    int bottomRange = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, resources.getDisplayMetrics()) * activity.getZoomScale());
                    int layout_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics()) * activity.getZoomScale());
                    LinearLayout.LayoutParams footerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layout_height);
                    footerLayoutParam.bottomMargin = (int) activity.contentFragment.getFooterHeight() - bottomRange;
                    web_footer.setLayoutParams(footerLayoutParam);
                } else {
                    LinearLayout web_footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                    int layout_height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.getDisplayMetrics()) * activity.getZoomScale());
                    LinearLayout.LayoutParams footerLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layout_height);
                    web_footer.setLayoutParams(footerLayoutParam);
                }
            }
        }
    }

    /**
     * Checks presence only: a flag passed as false still counts, and a null bundle counts as
     * absent.
     */
    private boolean hasBundleKey(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * Listener method for back button click
     */
    private void onBackButtonClick(View v) {
        webView.goBack();
    }

    /**
     * Listener method for forward button click
     */
    private void onForwardButtonClick(View v) {
        webView.goForward();
    }

    /**
     * Listener method for out button click
     */
    private void onRefreshButtonClick(View v) {
        // With the open-browser option this button hands the WebView's current URL to an external
        // app; otherwise it reloads, like onReloadButtonClick.
        if (RootActivityImpl.appConfig2.isOpenBrowserButtonEnabled()) {
            Uri webpage = Uri.parse(webView.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else{
            webView.reload();
        }
    }

    /**
     * Listener method for refresh button click
     */
    private void onReloadButtonClick(View v) {
        webView.reload();
    }

    /**
     * A null or empty package opens the store's web front page. Otherwise the market: link is
     * tried first, and the https store page is the fallback when no app handles market links.
     */
    private void openMarket(String pack) {
        if (pack == null || TextUtils.isEmpty(pack)) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
            startActivity(marketIntent);
        } else{
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack));
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
                startActivity(intent);
            }
        }
    }

    /**
     * Does nothing unless cookieParams are configured. Otherwise it takes the cookie string stored
     * for currentUrl, such as a=1; sid=abc, splits it on semicolons and passes each trimmed part
     * to storeCookieParam. It expects the activity's cookieManager to exist whenever cookieParams
     * is non-empty.
     */
    private void applyCookieParams() {
        if (RootActivityImpl.appConfig3.cookieParams == null || RootActivityImpl.appConfig3.cookieParams.isEmpty()) {
            return;
        }
        String rawCookie = activity.cookieManager.getCookie(currentUrl);
        if (rawCookie != null) {
            String[] cookies = rawCookie.split(";");
            for (String cookie : cookies) {
                storeCookieParam(cookie.trim());
            }
        }
    }

    private String appendQueryParams(String newUrl) {
        if (extraParams == null || extraParams.isEmpty()) {
            return newUrl;
        }
        Object[] paramKeys = RootActivityImpl.appConfig3.cookieParams.keySet().toArray();
        boolean contains = false;
        for (Object key : paramKeys) {
            String param = (String) RootActivityImpl.appConfig3.cookieParams.get((String) key);
            if (param != null) {
                if (newUrl.contains(param)) {
                    contains = true;
                    break;
                }
            }
        }
        if (!contains) {
            return newUrl;
        }
        if (newUrl.contains("?")) {
            String[] splitUrl = newUrl.split("\\?");
            if (!isValidParamPair(splitUrl)) {
                return newUrl;
            }

            String path = splitUrl[0];
            Map predefinedQueries = parseQuery(splitUrl[1]);
            if (predefinedQueries == null || predefinedQueries.isEmpty()) {
                return newUrl;
            }
            Object[] queryKeys = extraParams.keySet().toArray();
            for (Object key : queryKeys) {
                String param = (String) extraParams.get((String) key);
                // Only keys the URL already carries are replaced, so a cookie value never brings
                // in a new query key.
                if (predefinedQueries.containsKey((String) key)) {
                    predefinedQueries.put((String) key, extraParams.get((String) key));
                }
            }
            String query = "";
            boolean isFirst = true;
            for (Object k : predefinedQueries.keySet().toArray()) {
                if (isFirst) {
                    query = String.format("%s=%s", (String) k, predefinedQueries.get((String) k));
                    isFirst = false;
                } else {
                    query = String.format("%s&%s=%s", query, (String) k, predefinedQueries.get((String) k));
                }
            }
            newUrl = String.format("%s?%s", path, query);
        }
        return newUrl;
    }

    /**
     * Writes the housepay tokens into the page's localStorage.
     */
    private void injectTokens(WebView view, boolean bClear) {
        // Acts only when the housepay_use_native_login resource is 1. JSONObject.quote turns each
        // token into a quoted, escaped JavaScript string literal before it goes into the page's
        // localStorage under token and refreshToken. bClear then empties both, so later loads
        // write nothing.
        if (getString(R.string.housepay_use_native_login).equals("1")) {
            if (!housepayToken.isEmpty() && !housepayRefreshToken.isEmpty()) {
                view.evaluateJavascript("localStorage.setItem('token'," + JSONObject.quote(housepayToken) + ");", null);
                view.evaluateJavascript("localStorage.setItem('refreshToken'," + JSONObject.quote(housepayRefreshToken) + ");", null);
            }
            if (bClear) {
                housepayToken = "";
                housepayRefreshToken = "";
            }
        }
    }

    /** Footer button listeners. */
    private void bindButtons() {
        // 戻る
        ((ImageButton)toolbarLayout.findViewById(R.id.imageButton1)).setOnClickListener(v -> onBackButtonClick(v));
        // 進む
        ((ImageButton)toolbarLayout.findViewById(R.id.imageButton2)).setOnClickListener(v -> onForwardButtonClick(v));
        // 外部リンク
        ((ImageButton)toolbarLayout.findViewById(R.id.imageButton3)).setOnClickListener(v -> onRefreshButtonClick(v));
        // リロード
        ((ImageButton)toolbarLayout.findViewById(R.id.imageButton4)).setOnClickListener(v -> onReloadButtonClick(v));
    }

    /**
     * A new prompt and a new prompt info are built for each request. authenticate shows the system
     * dialog, and the outcome comes back through the callbacks from createBiometricPrompt.
     */
    private void startBiometricAuth() {
        BiometricPrompt prompt = createBiometricPrompt();
        BiometricPrompt.PromptInfo info = createPromptInfo();
        prompt.authenticate(info);
    }

    /**
     * Update navigation title
     */
    private void updateNavigationTitle(String newUrl) {
        // Clears the title first. When title data exists and isFragmentShown is set, the URL is
        // checked in order against the login, forgot-password, myshop, mypage and store-search
        // URLs built from the base URL resource. When title data exists without that flag, its
        // title is shown. With no title data the navigation is just made visible.
        activity.homeFragment.clearTitle();
        if (navigationTitleData != null && activity.isFragmentShown) {
            String teltalorLoginSuccess = CommonMethod.concatStrings(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_login));
            String teltalorResetPass = CommonMethod.concatStrings(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_forgotpass));
            String teltalorSetting = CommonMethod.concatStrings(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_myshop));
            String teltalorMypage = CommonMethod.concatStrings(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_mypage));
            String teltalorStoreSearch = CommonMethod.concatStrings(resources.getString(R.string.teltalor_web_base_url), resources.getString(R.string.teltalor_url_store_search));
            if (newUrl.contains(teltalorLoginSuccess)) {
                activity.homeFragment.showTitle(navigationTitleData.titleText,
                        navigationTitleData.textSize,
                        navigationTitleData.textColor,
                        navigationTitleData.isBold);
            } else if (newUrl.contains(teltalorResetPass)) {
                String newTitle = resources.getString(R.string.teltalor_forgot_password_title_text);
                activity.homeFragment.showTitle(newTitle,
                        navigationTitleData.textSize,
                        navigationTitleData.textColor,
                        navigationTitleData.isBold);
            } else if (newUrl.contains(teltalorSetting)) {
                String newTitle = resources.getString(R.string.teltalor_myshop_register_title_text);
                // Unlike the forgot-password case, the myshop title is written back into
                // navigationTitleData, so later URLs that reach the default branch keep showing
                // it.
                navigationTitleData.titleText = newTitle;
                activity.homeFragment.showTitle(navigationTitleData.titleText,
                        navigationTitleData.textSize,
                        navigationTitleData.textColor,
                        navigationTitleData.isBold);
            } else if (newUrl.contains(teltalorMypage) || newUrl.contains(teltalorStoreSearch)) {
                // Reaching the mypage or store search drops the title data and restores the
                // default icons, so later calls take the last branch and only make the navigation
                // visible.
                navigationTitleData = null;
                removeNavigationFlag = false;
                activity.setNavigationVisible(true);
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            } else {
                activity.homeFragment.showTitle(navigationTitleData.titleText,
                        navigationTitleData.textSize,
                        navigationTitleData.textColor,
                        navigationTitleData.isBold);
            }
        } else if (navigationTitleData != null && !activity.isFragmentShown) {
            activity.homeFragment.showTitle(navigationTitleData.titleText,
                    navigationTitleData.textSize,
                    navigationTitleData.textColor,
                    navigationTitleData.isBold);
        } else {
            activity.setNavigationVisible(true);
        }
    }

    /**
     * Save auth-token to pref.
     */
    @Override
    public void onSaveAuthToken(String stampToken) {
        // A null token is stored as empty text under webview_auth_token_ followed by the app id,
        // for example webview_auth_token_3 for app id 3. With stamp counting on, the activity's
        // needsReload flag is also set.
        String token = stampToken != null ? stampToken : "";
        String key = "webview_auth_token_" + activity.appId;

        PreferenceStore storeHolder = PreferenceStore.getInstance(activity);

        storeHolder.put(key, token);

        // メインスタンプcount
        if (RootActivityImpl.appConfig3.isStampCountEnabled()) {
            activity.needsReload = true;
        }
    }

    /**
     * Applies the configured url rules to the current url.
     */
    public void applyUrlRules() {
        // Reads the three patterns from config on every call and keeps them in the fields;
        // handleMoveArgs later checks urlPattern1, which stays null until the first call. A match
        // on any pattern, or on the keyword list, sets urlMatched and appends the member parameter
        // to currentUrl.
        urlPattern1 = RootActivityImpl.appConfig3.getUrlPattern1();
        urlPattern2 = RootActivityImpl.appConfig3.getUrlPattern2();
        urlPattern3 = RootActivityImpl.appConfig3.getUrlPattern3();
        boolean shopAppUrl = CommonMethod.isInKeywordList(currentUrl);
        if (CommonMethod.containsEither(currentUrl, urlPattern1) || CommonMethod.containsEither(currentUrl, urlPattern2)
                || CommonMethod.containsEither(currentUrl, urlPattern3) || shopAppUrl) {
            urlMatched = true;
            currentUrl = CommonMethod.appendMemberParam(activity, currentUrl);
        }
    }

    public void onNavigationLeft() {
        // Asks the host callback for the left navigation; without a callback nothing happens.
        if (callback != null) {
            callback.navigateTo("NavigationFragment", "navigation_left", 1);
        }
    }

    @Override
    public void onMoveSmsTel(String tel) {
        // Forwards the phone value from the page to the SMS screen and marks the move as coming
        // from the web view.
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("IS_COME_FROM_WEB", true);
            bundle.putString("API_SMS_PARAM", tel);

            activity.navigateTo(tag, "move_teltalor_sms_tel", bundle);
        }
    }

    @Override
    public void onMoveTutorial() {
        if (activity != null) {
            activity.navigateTo(tag, "move_teltalor_tutorial", null);
        }
    }

    /** Register a back-press callback if needed. */
    public void registerBackCallback() {
        // With overrideBackKey set, any earlier callback is removed and a new enabled one with an
        // empty body is added, with this fragment as lifecycle owner. Back presses are then
        // swallowed while the fragment is started, and the callback goes away with the fragment.
        // Without the flag, an existing callback is removed. Removing first means this fragment
        // never has more than one registered.
        if (activity.overrideBackKey) {
            if (backCallback != null) {
                backCallback.remove();
            }
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                }
            };
            this.activity.getOnBackPressedDispatcher()
                    .addCallback(this, backCallback);
        } else if (backCallback != null) {
            // removes callback
            backCallback.remove();
        }
    }

    /**
     * Whether the url contains one of the univa urls.
     */
    public boolean matchesAppUrl(String url) {
        // True when the URL contains any univa pattern. onResume stores the result in
        // univaTokenFlag, which decides in setupWebView whether the Univa-Token header is sent.
        JSONArray univaUrls = RootActivityImpl.appConfig2.univaUrls;
        if (univaUrls != null) {
            int length = univaUrls.length();
            for (int i = 0; i < length; i++) {
                String pattern;
                try {
                    pattern = RootActivityImpl.appConfig2.univaUrls.getString(i);
                } catch (JSONException e) {
                    SentryLogcatAdapter.e(tag, "JSONException occurred:", e);
                    pattern = null;
                }
                if (url.contains(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onMoveHome() {
        if (activity != null) {
            // With isFragmentShown set, the loading dialog is shown and the user status is
            // requested with the mobile number zero-padded to seven digits, so 4567 becomes
            // 0004567; the response_tag value travels with the request. Otherwise it moves
            // straight home.
            if (activity.isFragmentShown) {
                // マイページにユーザーステータスを取得しにいく
                activity.setLoadingDialog(true);
                Bundle bundle = new Bundle();
                bundle.putString("mobile_number", String.format("%1$07d", RootActivityImpl.memberInfo.getMobileNumber()));
                bundle.putString("response_tag", "request_teltalor_api_user_status_success_check_store");
                callback.navigateTo("", "request_teltalor_api_user_status", bundle);
            } else {
                activity.navigateTo(tag, "move_home", null);
            }
        }
    }

    /**
     * Whether the current url is a member url.
     */
    public boolean isMemberUrl() {
        // A URL is a member URL when it starts with any entry from loadAppendUrls, or when it
        // equals the pallet URL while pallet is enabled. onResume stores the result in
        // loginMemberUrl, which picks the header branch in setupWebView and the left icon state.
        for (int i = 0; i < RootActivityImpl.appInfo.loadAppendUrls(getActivity()).size(); i++) {
            String memberUrl = (String) RootActivityImpl.appInfo.loadAppendUrls(getActivity()).get(i);
            if (currentUrl.startsWith(memberUrl)) {
                return true;
            }
        }
        if (currentUrl.equals(RootActivityImpl.appInfo.getPalletUrl())) {
            if (RootActivityImpl.appInfo.isPalletEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Delivers the chosen file uri to the pending callbacks.
     */
    public void onFileChosen(Uri uri) {
        // Focus goes back to the WebView first. The array callback then gets a one-element array,
        // but only for a non-null Uri, while the single-value callback gets the Uri even when it
        // is null. Both are cleared afterwards so a later choice cannot reach a finished request.
        if (webView != null) {
            webView.requestFocus();
        }
        if (filePathCallbacks != null && uri != null) {
            filePathCallbacks.onReceiveValue(new Uri[]{uri});
        }
        if (pendingValueCallback != null) {
            pendingValueCallback.onReceiveValue(uri);
        }
        pendingValueCallback = null;
        filePathCallbacks = null;
    }

    /**
     * Delivers the chosen file path to the pending callback.
     */
    public void onFilePathChosen(String path, Uri uri) {
        // Answers the string-array callback with the path, or with an empty array when the path is
        // null, which the page sees as no file chosen.
        if (webView != null) {
            webView.requestFocus();
        }
        try {
            if (filePathCallback != null) {
                if (path != null) {
                    filePathCallback.onReceiveValue(new String[]{path});
                } else {
                    filePathCallback.onReceiveValue(new String[0]);
                }
            }
            filePathCallback = null;
        } catch (Exception ignored) {
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public boolean canGoBack() {
        // False before setupWebView has run and after onDestroy, when webView is null.
        return webView != null && webView.canGoBack();
    }

    /**
     * Sends a result to the JavaScript side.
     */
    public void sendEvent(String status, Object result) {
        // Resets skipMove before passing the result to the bridge, so after a scanner or biometric
        // result the next finished page and the next move are handled normally. Without a bridge
        // nothing is sent and skipMove keeps its value.
        if (jsBridge != null) {
            skipMove = false;
            jsBridge.handleMessage(status, result);
        }
    }

    /**
     * Runs the script queued by the JsBridge.
     */
    public void flushPendingJs() {
        // Runs the script the bridge queued while handling an event, then empties the queue so it
        // cannot run twice; onResume does the same for scripts queued while the screen was away.
        // It expects jsBridge and webView to exist.
        if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
            webView.evaluateJavascript(jsBridge.getPendingScript(), null);
            jsBridge.setPendingScript("");
        }
    }

    /**
     * Shows the basic auth dialog, prefilled with the saved credentials of the host.
     */
    public void showAuthDialog(String host, HttpAuthCallback callback) {
        // Credentials are saved per host only when they differ from the prefilled ones, so OK with
        // unchanged fields writes nothing. Every way of leaving the dialog ends in one call on the
        // callback.
        String title = getResources().getString(R.string.dialog_request_auth_title);
        String okText = getResources().getString(R.string.dialog_request_auth_button_ok);
        String cancelText = getResources().getString(R.string.dialog_request_auth_button_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(null);
        String savedAccount = AppSettings.getInstance(getContext()).getAuthAccount(host);
        String savedPassword = AppSettings.getInstance(getContext()).getAuthPassword(host);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_auth_web, null);
        EditText accountEdit = (EditText) view.findViewById(R.id.account_edit);
        accountEdit.setText(savedAccount);
        EditText passwordEdit = (EditText) view.findViewById(R.id.password_edit);
        passwordEdit.setText(savedPassword);
        builder.setView(view);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String account = accountEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                if (!account.equals(savedAccount)) {
                    AppSettings.getInstance(getContext()).setAuthAccount(host, account);
                }
                if (!password.equals(savedPassword)) {
                    AppSettings.getInstance(getContext()).setAuthPassword(host, password);
                }
                callback.onCredentials(account, password);
            }
        });
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancel();
            }
        });
        builder.setOnCancelListener(dialog -> callback.onCancel());
        builder.create().show();
    }

    @Override
    public void onLaunchBiometricsAuth() {
        // Ignored unless biometrics are enabled in config. The prompt is started on the UI thread
        // whatever thread the bridge calls from.
        if (RootActivityImpl.appConfig3.isBiometricEnabled()) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startBiometricAuth();
                }
            });
        }
    }

    /**
     * Loads the url given in the arguments into the existing WebView.
     */
    public void handleMoveArgs(Bundle bundle) {
        // skipMove, set when a scanner was launched, turns the first move after it into a no-op
        // and clears the flag, so returning from the scanner loads nothing.
        if (skipMove) {
            skipMove = false;
            return;
        }
        // Without MOVE_URL the previous currentUrl is used again. ACCESS can only switch
        // accessFlag on here, never off.
        if (bundle.containsKey("MOVE_URL")) {
            currentUrl = bundle.getString("MOVE_URL");
        }
        if (bundle.containsKey("ACCESS")) {
            accessFlag = true;
        }
        BrightnessController.Companion.getOrCreate(activity).saveBrightness();
        // removeNavigationFlag and the back-key override are read again from each bundle and
        // default to false, so a move without those keys resets their earlier values.
        removeNavigationFlag = bundle.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        if (removeNavigationFlag) {
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setRightIconState(4);
            }
        } else {
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(0);
                activity.homeFragment.setLeftClickListener(0);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }
        }
        activity.overrideBackKey = bundle.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);
        // Title use follows key presence in this bundle; without the key the navigation is shown.
        useNavigationTitle = hasBundleKey(bundle, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (useNavigationTitle) {
            navigationTitleData = (NavigationTitle) bundle.getSerializable("NAVIGATION_TITLE_DATA");
            updateNavigationTitle(currentUrl);
        } else {
            activity.setNavigationVisible(true);
        }
        if (currentUrl != null && !currentUrl.equals("")) {
            if (currentUrl.equals(RootActivityImpl.appInfo.getPaymentUrl())) {
                String uid = RootActivityImpl.appInfo.getPaymentClientId();
                String secret = RootActivityImpl.appInfo.getPaymentClientSecret();
                final Map<String, String> extraHeader = new HashMap<String, String>();
                extraHeader.put("X-Pallet-Client-Id", uid);
                extraHeader.put("X-Pallet-Client-Secret", secret);
                webView.loadUrl(currentUrl, extraHeader);
            } else {
                if (urlPattern1 != null && CommonMethod.containsEither(currentUrl, urlPattern1)) {
                    String memberNumber = String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));
                    currentUrl = currentUrl + (currentUrl.contains("?") ? "&" : "?") + "members=" + memberNumber;
                } else if (activity.isFragmentShown) {
                    if (currentUrl.contains(getResources().getString(R.string.teltalor_url_store_query))) {
                        String sessionId = activity.getSessionId();
                        currentUrl = currentUrl.replace(getResources().getString(R.string.teltalor_url_store_query), sessionId);
                    }
                    applyUrlRules();
                } else {
                    applyUrlRules();
                }
                currentUrl = appendQueryParams(currentUrl);
                activity.setLoadingDialog(true);
                // onPageFinished of webViewClient closes the dialog just opened, so that client is
                // installed again before the load.
                webView.setWebViewClient(webViewClient);
                webView.loadUrl(currentUrl);
            }
        }
        webView.setScrollContainer(true);
        // The back callback follows the overrideBackKey value that was just read.
        registerBackCallback();
    }

    @Override
    public void onLaunchQRcodeScanner() {
        if (callback != null) {
            // skipMove makes the next handleMoveArgs a no-op and keeps onPageFinished from
            // changing footer visibility, until sendEvent, onResume or that skipped move clears
            // it.
            skipMove = true;
            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", JsBridge.MESSAGE_QRCODE_SCANNER);
            callback.navigateTo(tag, "move_qrcode", bundle);
        }
    }

    /**
     * The onActivityCreated.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the back callback using the overrideBackKey value that onCreate took from the
        // arguments.
        registerBackCallback();
    }

    /**
     * The onCreate.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView. It fills the flags and currentUrl that setupWebView reads
        // later, and creates jsBridge, which setupWebView and onResume use.
        tag = "WebFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.setLoadingDialog(true);

        Bundle args = getArguments();
        currentUrl = "";

        if (hasBundleKey(args, "MOVE_URL")) {
            currentUrl = args.getString("MOVE_URL", "");
        }
        if (!currentUrl.contains("http")) {
            currentUrl = "https://" + currentUrl;
        }

        // Keeps the start URL for the retention report, before later steps rewrite currentUrl.
        originalUrl = currentUrl;

        // timelineHowto
        if (currentUrl.contains("timeline-howto.example")) {
            // The timeline how-to mode comes on from the URL text or from the IS_TIMELINE_HOWTO
            // argument. The argument also forces settingFlag, which hides the footer.
            timelineHowtoFlag = true;
        } else if (args != null && args.getBoolean("IS_TIMELINE_HOWTO", false)) {
            timelineHowtoFlag = true;
        }

        // Each flag depends on key presence only, so a false value passed under any of these keys
        // still sets it.
        shakeFlag = hasBundleKey(args, "IS_SHAKE");
        apiLinkFlag = hasBundleKey(args, "IS_APILINK");
        accessFlag = hasBundleKey(args, "ACCESS");
        registerFlag = hasBundleKey(args, "REGIST");
        moveShopFlag = hasBundleKey(args, "MOVE_SHOP");
        settingFlag = hasBundleKey(args, "SETTING");
        customActionFlag = hasBundleKey(args, "IS_CUSTOM_ACTION");

        // timelineHowto
        if (!settingFlag) {
            if (args != null && args.getBoolean("IS_TIMELINE_HOWTO", false)) {
                settingFlag = true;
            }
        }
        if (args != null) {
            // The tokens come from the arguments and are written into localStorage by injectTokens
            // during the first load.
            housepayToken = args.getString("HOUSEPAY_TOKEN", "");
            housepayRefreshToken = args.getString("HOUSEPAY_REFRESH_TOKEN", "");
            activity.overrideBackKey = args.getBoolean("IS_OVERRIDE_BACKKEY_EVENT", false);
            removeNavigationFlag = args.getBoolean("IS_REMOVE_NAVIGATION_LR", false);
        }
        // Footer modes are possible only with the web footer enabled and settingFlag off. Both
        // flags can be set at once, and setupWebView checks footerFlag first.
        if (RootActivityImpl.appConfig3.isWebFooterEnabled()) {
            if (RootActivityImpl.appConfig3.footerEnabled && !settingFlag) {
                footerFlag = true;
            }
            if ((RootActivityImpl.appConfig3.smallFooterEnabled || activity.isMypageRequested) && !settingFlag) {
                smallFooterFlag = true;
            }
        }

        // usage of navigation title
        useNavigationTitle = hasBundleKey(args, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (useNavigationTitle) {
            navigationTitleData = (NavigationTitle) args.getSerializable("NAVIGATION_TITLE_DATA");
        }

        // Empties cookie values kept from an earlier use of this instance, so they are not
        // appended again.
        if (extraParams != null) {
            extraParams.clear();
        }

        // jsBridge
        jsBridge = new JsBridge();
        // The bridge passes page calls back to this fragment through BridgeListener.
        jsBridge.setListener(this);

        BrightnessController.Companion.getOrCreate(activity).saveBrightness();

        AppSettings appSettings = AppSettings.getInstance(getContext());
        String token = appSettings.getAccessToken(activity.appId);
        // The retention report is sent only when an access token exists for the app, and it
        // carries originalUrl.
        if (! TextUtils.isEmpty(token)) {
            TrackingRepository.INSTANCE.reportWebviewRetention(
                    getContext(),
                    activity.appId,
                    token,
                    originalUrl
            );
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The layout and the worker thread are created only while webView is null. After setup,
        // the same rootLayout comes back as it is and the page keeps its state. The view is
        // returned before the deferred setupWebView has filled it.
        if (webView == null) {
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            final Thread t = new Thread(this);
            t.start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        if (useNavigationTitle) {
            navigationTitleData = null;
            useNavigationTitle = false;
        }
        if (webView != null) {
            // The WebView is stopped, unhooked from both clients and taken out of its parent
            // before destroy. It is then set to null, so goBack, canGoBack and onResume treat it
            // as gone.
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);

            ViewGroup parent = (ViewGroup) webView.getParent();

            if (parent != null) {
                parent.removeView(webView);
            }

            webView.destroy();
            webView = null;
        }
        if (backCallback != null) {
            // removing listener
            backCallback.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the WebView, puts the activity into fullscreen, updates the brightness with no
        // URL, and flushes cookies so they are kept in storage.
        super.onPause();
        if (useNavigationTitle) {
            activity.homeFragment.clearTitle();
        }

        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.onPause();
        }
        if (activity != null) {
            activity.setFullScreen(true);
            // 常時輝度制御
            BrightnessController.Companion.getOrCreate(activity).updateBrightness(null, true, false);
        }
        //To flush Accept Third party Cookies to the flash memory
        if (activity != null) {
            if (activity.cookieManager != null) {
                activity.cookieManager.flush();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView and runs any script the bridge queued while the screen was away.
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                webView.onResume();
            }
            // jsBridge
            if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript("");
            }
        }
        if (activity != null) {
            activity.setFullScreen(false);
            activity.updateLayout();
            // skipMove and the member and univa flags are recomputed on each resume, so the next
            // setup or load uses the state of the current URL.
            skipMove = false;
            loginMemberUrl = isMemberUrl();
            univaTokenFlag = matchesAppUrl(currentUrl);

            if (activity.homeFragment != null) {
                // Icon precedence: removeNavigationFlag comes first, then customActionFlag with
                // the inherited navigation values. Otherwise left and right are chosen from the
                // flags, stamp registration or moveShopFlag may then override both, and a disabled
                // menu finally forces right icon state 4.
                if (removeNavigationFlag) {
                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setRightIconState(4);
                } else if (customActionFlag) {
                    activity.homeFragment.setLeftIconState(leftNavigation);
                    activity.homeFragment.setLeftClickListener(leftNavigationAction);
                    activity.homeFragment.setRightIconState(rightNavigation);
                    activity.homeFragment.setRightClickListener(rightNavigationAction);
                } else {
                    leftNavigation = -1;
                    if (accessFlag || loginMemberUrl || registerFlag || this.timelineHowtoFlag) {
                        activity.homeFragment.setLeftIconState(1);
                        activity.homeFragment.setLeftClickListener(1);
                    } else {
                        activity.homeFragment.setLeftIconState(0);
                        activity.homeFragment.setLeftClickListener(0);
                    }
                    // A right navigation value of 0 or more uses the side icon setters; a negative
                    // value falls back to the state-based choice.
                    if (rightNavigation >= 0) {
                        activity.homeFragment.setSideIcon(rightNavigation, 1);
                        activity.homeFragment.setSideClickAction(rightNavigation, 1);
                    } else if (registerFlag) {
                        activity.homeFragment.setRightIconState(4);
                        activity.homeFragment.setRightClickListener(4);
                    } else {
                        activity.homeFragment.setRightIconState(2);
                        activity.homeFragment.setRightClickListener(2);
                    }
                    if (activity.stampRegistering && activity.stampCancelable) {
                        activity.homeFragment.setLeftIconState(1);
                        activity.homeFragment.setLeftClickListener(1);
                        activity.homeFragment.setRightIconState(4);
                    } else if (moveShopFlag) {
                        activity.homeFragment.setLeftIconState(3);
                        activity.homeFragment.setRightIconState(5);
                        activity.homeFragment.setRightClickListener(6);
                    }

                    if (!RootActivityImpl.appConfig3.isMenuEnabled()) {
                        activity.homeFragment.setRightIconState(4);
                    }
                }
            }
            // usage of navigation title
            if (useNavigationTitle) {
                updateNavigationTitle(currentUrl);
            }
            // bottombarの制御
            if (activity.contentFragment != null) {
                // The footer is registered as WEB plus the current URL. Small and full footer
                // modes always show the content fragment; otherwise the URL filter decides the
                // content fragment and the exclusion list decides the web footer.
                activity.addNavigationFooter("WEB," + currentUrl, null);
                if (RootActivityImpl.appConfig3.isWebFooterEnabled()) {
                    if (smallFooterFlag) {
                        //　Show ContentFragments
                        activity.setContentFragmentVisible(true);
                    } else if (footerFlag) {
                        //　Show ContentFragments
                        activity.setContentFragmentVisible(true);
                    } else {
                        if (RootActivityImpl.appConfig3.isUrlFilterEnabled()) {
                            boolean visible = containsAllowedUrl(currentUrl);
                            activity.setContentFragmentVisible(visible);
                        } else {
                            //　Hide ContentFragments
                            activity.setContentFragmentVisible(false);
                        }
                        boolean footerHidden = !CommonMethod.isNotInExcludedList(currentUrl);
                        rootLayout.findViewById(R.id.web_footer).setVisibility(footerHidden ? View.GONE : View.VISIBLE);
                    }
                } else {
                    //　If not use ContentFragment
                    activity.setContentFragmentVisible(false);
                }
            }

            if (this.webView != null) {
                BrightnessController.Companion.getOrCreate(activity).updateBrightness(webView.getUrl(), false, false);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // if permission setting is pending situation.
                if (geolocationPending) {
                    // Completes the location request started from the geolocation dialog. The
                    // permission is read directly, the parked callback is answered for the parked
                    // origin, and geolocationDecision keeps that answer for a repeat prompt from
                    // the same origin.
                    geolocationPending = false;
                    String[] ACCESS_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                    if (RootActivityImpl.hasPermissions(activity, ACCESS_PERMISSIONS)) {
                        if (geolocationCallback != null) {
                            geolocationDecision = 1;
                            geolocationCallback.invoke(geolocationOrigin, true, false);
                        }
                    } else {
                        if (geolocationCallback != null) {
                            geolocationDecision = 0;
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                        }
                    }

                }
            }

            // google analytics
            AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_homepage), getClass().getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void run() {
        // Runs on the worker thread started in onCreateView. With shakeFlag it sets the activity's
        // callCount to 8 and goes on at once; otherwise it waits 400 ms. The UI work is then
        // posted to the main looper, because views may only be touched on the main thread.
        try {
            if (shakeFlag) {
                // 即時動作
                activity.callCount = 8;
            } else{
                Thread.sleep(400);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupWebView();
                    // Must follow setupWebView, which sets the toolbarLayout these listeners are
                    // attached to.
                    bindButtons();

                    activity.setLoadingDialog(false);
                    // The navigation title, or plain visible navigation, is applied only once the
                    // activity and its home fragment exist.
                    if (null != activity && null != activity.homeFragment) {
                        if (useNavigationTitle) {
                            updateNavigationTitle(currentUrl);
                        } else {
                            activity.setNavigationVisible(true);
                        }
                    }

                    List<String> appIds = Arrays.asList(new String[]{"3"});
                    showMessagesAsync(getActivity(), appIds);
                }
            });

        } catch (Exception error) {
        }

    }

    /**
     * Handles a JSON message like
     * "{\"type\":\"change_credit_card_info\",\"param\":\"1\"}" sent from the page.
     */
    @Override
    public void onSiteChange(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String type = jsonObject.has("type") ? jsonObject.getString("type") : "";
            String param = jsonObject.has("param") ? jsonObject.getString("param") : "";
            if (RootActivityImpl.appConfig3.isStampCountEnabled() && !TextUtils.isEmpty(type) && type.equals("change_credit_card_info") && !TextUtils.isEmpty(param) && param.equals("1")){
                activity.needsReload = true;
            }
        //housepayネイティブログイン
            if (getString(R.string.housepay_use_native_login).equals("1") && !TextUtils.isEmpty(type) && type.equals("housepay_launch_native_login")) {
                Bundle bundle = new Bundle();
                String NextMoveUrl = param;
                if(NextMoveUrl.startsWith("https://"))
                    bundle.putString("HOUSEPAY_NEXT_MOVE_URL", NextMoveUrl);
                activity.navigateTo(tag, "move_housepay_login", bundle);
            }
        } catch (JSONException error) {
            SentryLogcatAdapter.e(tag, "JSONException: ", error);
        }
    }

    @Override
    public void onLaunchBarcodeScanner() {
        // If there's no listener, nothing happens
        if (callback != null) {
            // Same skipMove handling as onLaunchQRcodeScanner, but with the barcode message and
            // move.
            skipMove = true;

            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", JsBridge.MESSAGE_BARCODE_SCANNER);
            callback.navigateTo(tag, "move_barcode", bundle);
        }
    }

    /**
     * Receives the credentials entered in the basic auth dialog.
     */
    public interface HttpAuthCallback {
        /**
         * Called after OK with the text of both fields, either of which may be empty.
         */
        void onCredentials(String account, String password);

        /**
         * Called for the cancel button and for a dialog cancelled any other way, such as with
         * back.
         */
        void onCancel();
    }

    /**
     * Grants or denies the WebView capture request once the camera permission result is known.
     */
    public static class CameraPermissionCallback implements PermissionResultListener {
        public Uri origin;
        public PermissionRequest request;
        public int requestCode;

        CameraPermissionCallback(Uri origin, PermissionRequest request, int requestCode) {
            this.origin = origin;
            this.request = request;
            this.requestCode = requestCode;
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            // A result is acted on only when its code equals the one this listener was built with,
            // which is 9000 from onPermissionRequest.
            if (this.requestCode == requestCode) {
                this.request.deny();
            }
        }

        @Override
        public void onRationaleCancelled(int requestCode) {
            if (this.requestCode == requestCode) {
                this.request.deny();
            }
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            if (this.requestCode == requestCode) {
                // A grant covers both audio and video capture, matching the combined requests that
                // onPermissionRequest routes here.
                this.request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }
        }
    }

}
