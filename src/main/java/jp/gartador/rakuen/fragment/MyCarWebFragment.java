/*
 * Shows a web page in a WebView with an optional footer of back, forward, open-externally and
 * reload buttons, and lets pages on the starting URL's host call back into the app through a
 * JavaScript bridge. onCreate reads the starting URL and layout flags from the arguments and
 * creates the bridge. onCreateView inflates the layout and starts a thread whose only work is to
 * post setupWebView and setupFooterButtons to the main thread. The WebView client routes links,
 * refreshes the footer buttons, and keeps isMoveUrlPage current; that flag gates the bridge
 * callbacks. onResume sets up the navigation bar and footer visibility and runs any script the
 * bridge left pending.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.settings.AppCommonData;
import app.settings.JsBridge;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import app.storage.PreferenceStore;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

public class MyCarWebFragment extends AbstractCommonFragment implements Runnable, JsBridge.BridgeListener
{

    /**
     * Host activity, assigned in onCreate and again in onCreateView; the bridge callbacks and
     * onResume check it for null before use.
     */
    RootActivityImpl activity;
    LinearLayout webFrame;
    /**
     * Starting page address from the MOVE_URL argument, or null when absent; isMoveUrlHost
     * compares every page host against this value's host.
     */
    String url;
    RelativeLayout rootLayout;
    WebView webView;
    Resources resources;
    /**
     * Passed to the right navigation button's click listener in onResume; stays 11 unless the
     * NAVI_RIGHT_ACTION_INDEX argument supplies another value.
     */
    int naviRightActionIndex = 11;

    /**
     * Created in onCreate with this fragment as its listener; setupWebView exposes its interface
     * object to pages under the name "android".
     */
    private JsBridge jsBridge;
    /**
     * Set in onCreate when the config or the activity asks for a raised footer and this is not a
     * settings page; setupWebView then lifts the footer above the content fragment's footer.
     */
    private boolean isFooterRaised = false;
    /**
     * Set in onCreate from the web full-screen config unless this is a settings page; setupWebView
     * then hides the footer and gives the WebView a bottom margin.
     */
    private boolean isFullScreen = false;
    /**
     * True when a SETTING argument exists or IS_TIMELINE_HOWTO is true; it hides the web footer
     * and blocks both the full-screen and raised-footer modes.
     */
    private boolean isSettingPage = false;
    // Only a page on the host of MOVE_URL may use the JavaScript bridge
    private volatile boolean isMoveUrlPage = false;

    /**
     * Rewrites the stored starting URL in place when CommonMethod.isInKeywordList accepts it, so
     * the first load in setupWebView already carries the member parameter.
     */
    private void convertMoveUrl() {
        if (CommonMethod.isInKeywordList(this.url)) {
            this.url = CommonMethod.appendMemberParam(this.activity, this.url);
        }
    }

    /**
     * Same rule as convertMoveUrl for any link, returning a string instead of storing it;
     * overrideUrlLoading compares the result with the input to tell whether anything was added.
     */
    private String convertIfNeeded(String url) {
        return CommonMethod.isInKeywordList(url) ? CommonMethod.appendMemberParam(this.activity, url) : url;
    }
    /**
     * Must run on the main thread after rootLayout is inflated and jsBridge is created; run()
     * posts it that way. It installs the client and settings, exposes the bridge, loads the
     * starting URL, then picks one of four footer layouts.
     */
    private void setupWebView() {
        this.webFrame = this.rootLayout.findViewById(R.id.web_frame);
        getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();
        this.webView = this.webFrame.findViewById(R.id.webView1);
        this.webView.setWebViewClient(new WebViewClient() {

            // Shared by both shouldOverrideUrlLoading overloads. Returning true tells the WebView
            // the app handled the link; false lets the WebView load it. Checks run in this order:
            // a ".pdf" substring, a "tel:" prefix, the my_car_gnote=true marker, then http or
            // https, so a PDF link with a marker still goes to the viewer.
            private boolean overrideUrlLoading(WebView webView, String url) {
                // The PDF address is appended to the viewer's url parameter as it stands, and the
                // viewer page loads inside this WebView.
                if (url.contains(".pdf")) {
                    webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
                } else if (url.startsWith("tel:")) {
                    // Opens the dialer with the number; the method then falls through to return
                    // true, so the WebView never tries to load the tel: URL.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.contains("my_car_gnote=true")) {
                    Uri uri = Uri.parse(url);
                    Bundle bundle = new Bundle();
                    // getQueryParameter returns null for a missing car_no or phone_no, and that
                    // null is put into the bundle.
                    String carNumber = uri.getQueryParameter("car_no");
                    String phoneNumber = uri.getQueryParameter("phone_no");
                    bundle.putString("USER_CAR_NUMBER", carNumber);
                    bundle.putString("USER_PHONE_NUMBER", phoneNumber);
                    // Cancels the web navigation and hands the car and phone numbers to the
                    // MYCAR_LOGIN screen instead.
                    callback.navigateTo("", "MYCAR_LOGIN", bundle);
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // A changed URL is loaded explicitly and the original navigation cancelled; an
                    // unchanged one returns false so the WebView loads it normally.
                    String convertedUrl = convertIfNeeded(url);
                    if (!url.equals(convertedUrl)) {
                        webView.loadUrl(convertedUrl);
                        return true;
                    }
                    return false;
                }
                // Reached by any other scheme, such as mailto:, which is consumed with no action.
                return true;
            }

            // String overload used by older Android versions; both overloads funnel into
            // overrideUrlLoading, so behaviour does not depend on the OS version.
            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return overrideUrlLoading(webView, url);
            }

            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return overrideUrlLoading(webView, request.getUrl().toString());
            }

            @Override // android.webkit.WebViewClient
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Recomputed at the start of every load, so leaving the starting host turns the
                // bridge callbacks off until navigation returns. A URL with no host, such as
                // about:blank, yields false.
                MyCarWebFragment.this.isMoveUrlPage = MyCarWebFragment.this.isMoveUrlHost(Uri.parse(url).getHost());
            }

            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView webView, String url) {
                // Enables or disables the back and forward footer buttons from the WebView history
                // after each load; the state lists built in setupWebView switch them to their
                // disabled images.
                if (webView.canGoBack()) {
                    ((ImageButton) MyCarWebFragment.this.webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
                } else {
                    ((ImageButton) MyCarWebFragment.this.webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
                }
                if (webView.canGoForward()) {
                    ((ImageButton) MyCarWebFragment.this.webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
                } else {
                    ((ImageButton) MyCarWebFragment.this.webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
                }
                // Only applied before KitKat.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.bringToFront();
                }
                // For viewer pages, found with the same ".pdf" substring test, it injects a script
                // that removes the first element of one class and sets zoom 3 on the first element
                // of another.
                if (url.contains(".pdf")) {
                    webView.loadUrl("javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()");

                }

                // This per-page check runs whenever the footer feature is enabled, so it sets
                // footer visibility in every layout mode. Pages that
                // CommonMethod.isNotInExcludedList rejects hide the footer; the footer can appear
                // and disappear while browsing.
                if (RootActivityImpl.appConfig3.isWebFooterEnabled())
                {

                    boolean isHidePageUrl = !CommonMethod.isNotInExcludedList(url);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(isHidePageUrl ? View.GONE : View.VISIBLE);

                }

            }

            @Override // android.webkit.WebViewClient
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
                // Answers HTTP auth with the stored user id and password only for the starting
                // URL's host; any other host gets the WebViewClient default handling.
                if (MyCarWebFragment.this.isMoveUrlHost(host)) {
                    httpAuthHandler.proceed(AppCommonData.getInstance().getUserId(), AppCommonData.getInstance().getUserPass());
                } else {
                    super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
                }
            }

            // Shows a dialog with only a cancel button; choosing it cancels the load and asks the
            // activity to go back with "page_back".
            @Override // android.webkit.WebViewClient
            public void onReceivedSslError(final WebView webView, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyCarWebFragment.this.getActivity());
                builder.setTitle(R.string.ofuro_search_security_title);
                builder.setMessage(R.string.ofuro_search_security_warning);
                builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialogInterface, int which) {
                        handler.cancel();
                        MyCarWebFragment.this.activity.navigateTo(MyCarWebFragment.this.tag, "page_back", null);
                    }
                });
                builder.create().show();
            }
        });
        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // DOM storage lets pages use localStorage and sessionStorage.
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The bridge's interface object is created once and reused. It is exposed as
        // window.android to every page loaded here; the listener methods below act only when
        // isMoveUrlPage is true.
        if (this.jsBridge.getJsInterface() == null) {
            this.jsBridge.createJsInterface();
        }
        this.webView.addJavascriptInterface(this.jsBridge.getJsInterface(), "android");
        // Before Android N the geolocation database needs an app-private directory, which is
        // created if missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            this.webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        this.webView.getSettings().setGeolocationEnabled(true);
        // Must come before loadUrl so the first request carries the member parameter.
        convertMoveUrl();
        this.webView.loadUrl(this.url);
        this.webView.setScrollContainer(true);
        // Footer layout in priority order: disabled by config, settings page, full screen, then
        // the normal footer, which loads four button images and is either raised or sized by
        // default.
        if (!RootActivityImpl.appConfig3.isWebFooterEnabled()) {
            ((LinearLayout) this.rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);
        } else if (isSettingPage) {
            ((LinearLayout) this.rootLayout.findViewById(R.id.web_footer)).setVisibility(View.GONE);
        } else if (isFullScreen) {
            LinearLayout footer = this.rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Raw pixels scaled by zoom, not dp: at zoom 1.5 the margin is 330 px.
            layoutParams.bottomMargin = (int) (this.activity.getZoomScale() * 220.0f);
            footer.setVisibility(View.GONE);
            this.webView.setLayoutParams(layoutParams);
        } else {
            ImageButton backButton = this.webFrame.findViewById(R.id.imageButton1);
            // Each image comes from the app's image directory under web/ and is rescaled when zoom
            // is not 1; a 40x40 bitmap at zoom 1.5 is passed to scaleBitmap with a target of 60 by
            // 60.
            Bitmap backBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                backBitmap = CommonMethod.scaleBitmap(backBitmap, backBitmap.getWidth() * this.activity.getZoomScale(), backBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable backDrawable = new BitmapDrawable(this.resources, backBitmap);
            Bitmap backDisabledBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back_disabled.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                backDisabledBitmap = CommonMethod.scaleBitmap(backDisabledBitmap, backDisabledBitmap.getWidth() * this.activity.getZoomScale(), backDisabledBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable backDisabledDrawable = new BitmapDrawable(this.resources, backDisabledBitmap);
            // Enabled image for state_enabled and disabled image for the negated state, so
            // setEnabled in onPageFinished swaps the picture. A StateListDrawable uses the first
            // matching entry, so this order matters.
            StateListDrawable backStates = new StateListDrawable();
            backStates.addState(new int[]{android.R.attr.state_enabled}, backDrawable);
            backStates.addState(new int[]{-android.R.attr.state_enabled}, backDisabledDrawable);
            backButton.setImageDrawable(backStates);
            ImageButton nextButton = this.webFrame.findViewById(R.id.imageButton2);
            Bitmap nextBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                nextBitmap = CommonMethod.scaleBitmap(nextBitmap, nextBitmap.getWidth() * this.activity.getZoomScale(), nextBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable nextDrawable = new BitmapDrawable(this.resources, nextBitmap);
            Bitmap nextDisabledBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next_disabled.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                nextDisabledBitmap = CommonMethod.scaleBitmap(nextDisabledBitmap, nextDisabledBitmap.getWidth() * this.activity.getZoomScale(), nextDisabledBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable nextDisabledDrawable = new BitmapDrawable(this.resources, nextDisabledBitmap);
            StateListDrawable nextStates = new StateListDrawable();
            nextStates.addState(new int[]{android.R.attr.state_enabled}, nextDrawable);
            nextStates.addState(new int[]{-android.R.attr.state_enabled}, nextDisabledDrawable);
            nextButton.setImageDrawable(nextStates);
            ImageButton outButton = this.webFrame.findViewById(R.id.imageButton3);
            Bitmap outBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                outBitmap = CommonMethod.scaleBitmap(outBitmap, outBitmap.getWidth() * this.activity.getZoomScale(), outBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable outDrawable = new BitmapDrawable(this.resources, outBitmap);
            // Out and reload get only an enabled state; nothing in this fragment disables them.
            StateListDrawable outStates = new StateListDrawable();
            outStates.addState(new int[]{android.R.attr.state_enabled}, outDrawable);
            outButton.setImageDrawable(outStates);
            ImageButton reloadButton = this.webFrame.findViewById(R.id.imageButton4);
            Bitmap reloadBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png").getAbsolutePath());
            if (this.activity.getZoomScale() != 1.0f) {
                reloadBitmap = CommonMethod.scaleBitmap(reloadBitmap, reloadBitmap.getWidth() * this.activity.getZoomScale(), reloadBitmap.getHeight() * this.activity.getZoomScale());
            }
            BitmapDrawable reloadDrawable = new BitmapDrawable(this.resources, reloadBitmap);
            StateListDrawable reloadStates = new StateListDrawable();
            reloadStates.addState(new int[]{android.R.attr.state_enabled}, reloadDrawable);
            reloadButton.setImageDrawable(reloadStates);
            // Height is 50 dp times zoom, and the bottom margin is the content fragment's footer
            // height minus a 15 dp overlap times zoom. At density 2 and zoom 1 that is 100 px high
            // with a 30 px overlap, so a 120 px content footer gives a 90 px margin. The return
            // skips the default sizing.
            if (isFooterRaised) {
                LinearLayout footer = this.rootLayout.findViewById(R.id.web_footer);
                int footerOverlap = (int) (this.activity.getZoomScale() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, this.resources.getDisplayMetrics()));
                int footerHeight = (int) (this.activity.getZoomScale() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.resources.getDisplayMetrics()));
                ViewGroup.MarginLayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
                footerParams.bottomMargin = ((int) this.activity.contentFragment.getFooterHeight()) - footerOverlap;
                footer.setLayoutParams(footerParams);
                return;
            }
            // Default footer is 50 dp times zoom with no margin: density 3 at zoom 1 gives 150 px.
            LinearLayout footer = this.rootLayout.findViewById(R.id.web_footer);
            footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((int) (this.activity.getZoomScale() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.resources.getDisplayMetrics())))));
        }
    }

    private boolean isMoveUrlHost(String host) {
        if (this.url == null || host == null) {
            return false;
        }
        String urlHost = Uri.parse(this.url).getHost();
        return urlHost != null && urlHost.equalsIgnoreCase(host);
    }

    /**
     * Only the key's presence counts, so a SETTING argument set to false still marks a settings
     * page.
     */
    private boolean hasArgument(@Nullable Bundle bundle, @NonNull String key) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * Uses webFrame and webView, so it runs after setupWebView in the posted task.
     */
    private void setupFooterButtons() {
        ((ImageButton) this.webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                MyCarWebFragment.this.webView.goBack();
            }
        });
        ((ImageButton) this.webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                MyCarWebFragment.this.webView.goForward();
            }
        });
        ((ImageButton) this.webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Opens whatever page is currently shown, which can differ from the starting URL
                // after navigation, in an external app via ACTION_VIEW.
                Uri uri = Uri.parse(MyCarWebFragment.this.webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        ((ImageButton) this.webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                MyCarWebFragment.this.webView.reload();
            }
        });
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onSaveAuthToken(String token) {
        if (TextUtils.isEmpty(token) || !this.isMoveUrlPage) {
            return;
        }

        String key = "webview_auth_token_" + activity.appId;
        PreferenceStore.Companion.getInstance(activity).put(key, token);
    }

    /**
     * Scanner, biometric, site-change and QR requests from the page are accepted by the listener
     * interface but do nothing here.
     */
    @Override // app.settings.JsBridge.BridgeListener
    public void onLaunchBarcodeScanner() {
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onMoveHome() {
        if (this.activity != null && this.isMoveUrlPage) {
            this.activity.navigateTo(this.tag, "move_home", null);
        }
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onMovePointMember() {
        if (this.activity != null && this.isMoveUrlPage) {
            // Clears the setting stored under the app id before opening the member screen.
            AppSettings.getInstance(this.activity).putString(this.activity.appId, "");
            this.activity.navigateTo(this.tag, "move_member", null);
        }
    }

    @Override
    public void onMoveSmsTel(String phoneNumber) {
        if (this.activity != null && this.isMoveUrlPage) {
            this.activity.navigateTo(this.tag, "move_teltalor_sms_tel", null);
        }
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onLaunchBiometricsAuth() {
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onSiteChange(String message) {
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onMoveTutorial() {
        if (this.activity != null && this.isMoveUrlPage) {
            this.activity.navigateTo(this.tag, "move_teltalor_tutorial", null);
        }
    }

    @Override // app.settings.JsBridge.BridgeListener
    public void onLaunchQRcodeScanner() {
    }

    /**
     * The callback's enabled state is copied from activity.isStampPending at registration;
     * onCreate set it true, so the empty handler consumes system back presses while the fragment's
     * lifecycle is active.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(activity.isStampPending) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "WebFragment";
        this.activity = (RootActivityImpl) getActivity();
        if (this.activity != null) {
            // Set before onActivityCreated reads it, so the back callback starts enabled.
            activity.isStampPending = true;
        }
        this.resources = getActivity().getResources();
        // Shown here and hidden in the task that run() posts after setup.
        activity.setLoadingDialog(true);

        // read arguments
        Bundle args = getArguments();
        // Without MOVE_URL the url stays null, so isMoveUrlHost always returns false and every
        // bridge callback and auto-auth stays off.
        if (args != null && args.containsKey("MOVE_URL"))
        {
            this.url = args.getString("MOVE_URL");
        }

        isSettingPage = hasArgument(args, "SETTING");
        if (!isSettingPage) {
            if (args != null && args.getBoolean("IS_TIMELINE_HOWTO", false)) {
                isSettingPage = true;
            }
        }

        if (args != null && args.containsKey("NAVI_RIGHT_ACTION_INDEX")) {
            // getInt returns 11 when the key holds no int.
            this.naviRightActionIndex = args.getInt("NAVI_RIGHT_ACTION_INDEX", 11);
        }

        // config
        if (RootActivityImpl.appConfig3.isWebFullScreen && !isSettingPage) {
            this.isFullScreen = true;
        }

        // Raised when the config asks for it or the activity requested the my-page screen, except
        // on settings pages.
        if((RootActivityImpl.appConfig3.isWebFooterRaised || activity.isMypageRequested) && !isSettingPage)
        {
            this.isFooterRaised = true;
        }

        // Created here so it exists before setupWebView exposes it.
        this.jsBridge = new JsBridge();
        this.jsBridge.setListener(this);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only when there is no saved state or no retained layout; otherwise it returns
        // the existing view. The started thread only posts to the main looper, so setup runs in a
        // later main-thread pass after this method has returned.
        if (savedInstanceState == null || this.rootLayout == null) {
            this.rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
            this.activity = (RootActivityImpl) getActivity();
            this.resources = getActivity().getResources();
            new Thread(this).start();
        }
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        // Stops loading, detaches the client and destroys the WebView; clearing the field makes
        // onResume skip it.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
            // A script the bridge queued is run once on resume, then cleared to an empty string so
            // it does not run again.
            if (!TextUtils.isEmpty(this.jsBridge.getPendingScript())) {
                this.webView.evaluateJavascript(this.jsBridge.getPendingScript(), null);
                this.jsBridge.setPendingScript("");
            }
        }
        if (activity != null)
        {

            activity.updateNavigation();

            if (activity.homeFragment != null)
            {

                // Icon and listener indices are passed to the home fragment as they stand: left
                // uses 0 or 3 by config, and right uses 4 with no listener or 2 with
                // naviRightActionIndex.
                if(RootActivityImpl.appConfig3.isNaviBackEnabled())
                {

                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                else
                {

                    activity.homeFragment.setLeftIconState(3);
                    activity.homeFragment.setLeftClickListener(3);
                }

                if(!RootActivityImpl.appConfig3.isNaviSettingEnabled())
                {

                    activity.homeFragment.setRightIconState(4);

                }
                else {

                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(naviRightActionIndex);
                }
            }

            if (activity.contentFragment != null)
            {

                // Registers a footer entry formed as "WEB," followed by the starting URL.
                activity.addNavigationFooter("WEB," + url, null);

                // Raised and full-screen modes keep the content fragment's footer visible;
                // otherwise it is hidden and the web footer is shown unless the URL is excluded.
                if (RootActivityImpl.appConfig3.isWebFooterEnabled())
                {

                    if(isFooterRaised)
                    {
                        activity.setContentFragmentVisible(true);
                    }
                    else if(isFullScreen)
                    {

                        activity.setContentFragmentVisible(true);

                    }
                    else
                    {

                        activity.setContentFragmentVisible(false);
                        boolean isHidePageUrl = !CommonMethod.isNotInExcludedList(url);
                        rootLayout.findViewById(R.id.web_footer).setVisibility(isHidePageUrl ? View.GONE : View.VISIBLE);

                    }

                }
                else
                {
                    activity.setContentFragmentVisible(false);
                }
            }

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Swallow the back key while this page is shown
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Returns true for every event with the back key code, both down and up, and
                    // false for other keys so they propagate.
                    if (keyCode != KeyEvent.KEYCODE_BACK)
                    {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedBundleInstanceState)
    {
        super.onSaveInstanceState(savedBundleInstanceState);
    }

    /**
     * Runs on the thread started in onCreateView and only posts to the main looper, so all view
     * work happens on the main thread.
     */
    @Override // java.lang.Runnable
    public void run() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {

                    MyCarWebFragment.this.setupWebView();
                    MyCarWebFragment.this.setupFooterButtons();
                    // Hides the loading dialog from onCreate; navigation is re-enabled only when
                    // the home fragment exists.
                    MyCarWebFragment.this.activity.setLoadingDialog(false);

                    if(MyCarWebFragment.this.activity != null) {
                        if(MyCarWebFragment.this.activity.homeFragment != null) {
                            MyCarWebFragment.this.activity.setNavigationEnabled(true);
                        }
                    }

                }
            });
        } catch (Exception e) {
        }
    }
}
