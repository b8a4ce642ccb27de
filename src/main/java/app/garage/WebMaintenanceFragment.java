/*
 * Shows a web page in a WebView, with the start URL, an app ID and a token taken from the fragment
 * arguments. onCreate reads those arguments and shows a loading dialog. onCreateView inflates the
 * layout and starts a thread whose only job is to post initWebView to the main looper, after which
 * the dialog is hidden and navigation enabled. The WebViewClient routes links: PDFs open through
 * the Google document viewer, tel: links open the dialer, links containing "?app=true" switch to a
 * native fragment, and other http or https links load in place. onResume sets the host activity's
 * header icons, and onDestroy tears the WebView down.
 */
package app.garage;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;

import app.settings.AppCommonData;

public class WebMaintenanceFragment extends AbstractCommonFragment implements Runnable {
    Resources resources;

    RootActivityImpl activity;
    LinearLayout webFrame;
    WebView webView;
    String url;

    /**
     * Defaults to empty rather than null so the isEmpty check in initWebView works when the
     * argument is absent.
     */
    String appId = "";
    String clubToken = "";

    RelativeLayout rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.tag = "WebFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The dialog stays up until the runnable posted from run() has built the WebView.
        activity.setLoadingDialog(true);
        Bundle bundle = getArguments();
        if (bundle != null){
            if (bundle.containsKey("MOVE_URL")){
                // If MOVE_URL is absent, url stays null and the first loadUrl receives null.
                url = bundle.getString("MOVE_URL");


            }
            if (bundle.containsKey("APP_ID")){
               appId = bundle.getString("APP_ID");
            }
            if (bundle.containsKey("ZUTTORIDE_CLUB_TOKEN")){
                clubToken = bundle.getString("ZUTTORIDE_CLUB_TOKEN");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built on first creation, and again after a state restore when rootView is
        // null.
        if(savedInstanceState == null || rootView == null) {
            // Inflated with a null parent, so layout_* attributes on the root element of the XML
            // are not applied.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_zuttoride_market, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // The thread only hands work back to the main thread, because WebView must be created
            // and used on the UI thread.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootView;
    }


    private void initWebView() {

        webFrame = rootView.findViewById(R.id.web_frame);


        String localStoragePath = getActivity().getDir("localstorage", 0).getPath();


        webView = webFrame.findViewById(R.id.webView1);
        WebViewClient webViewClient = new WebViewClient() {

            // ページの読み込み完了
            public void onPageFinished(WebView view, String url) {

                // After each page load, the back and forward buttons are enabled only when the
                // WebView history allows that move.
                if (view.canGoBack()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
                }
                if (view.canGoForward()) {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
                } else {
                    ((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
                }

                if (Build.VERSION.SDK_INT < 19) {
                    view.bringToFront();
                }

                // A loaded URL containing ".pdf" is the viewer page, since the PDF address is
                // passed in its query; the script removes the first element of one class and sets
                // the zoom of another to 3.
                if (url.contains(".pdf")) {
                    view.loadUrl("javascript:" +
                            "(function() { "
                            + "document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();"
                            + "document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';"
                            +  "})()");
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String startUrl = WebMaintenanceFragment.this.url;
                String startHost = startUrl != null ? Uri.parse(startUrl).getHost() : null;
                // Hosts are compared case-insensitively; credentials go only to the host of the
                // start URL, and every other host, or any host when url is null, gets cancel.
                if (startHost != null && startHost.equalsIgnoreCase(host)) {
                    handler.proceed(AppCommonData.getInstance().getZuttorideUserId(), AppCommonData.getInstance().getZuttorideUserPass());
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // PDFはGoogleドキュメントビューアで表示する
                if (url.contains(".pdf")) {
                    // The PDF URL is appended unencoded as the viewer's url parameter.
                    String google = "https://docs.google.com/gview?embedded=true&url=";
                    view.loadUrl(google + url);
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.contains("?app=true")) {
                    // Tested after the PDF and tel: checks, so a PDF link containing "?app=true"
                    // still opens in the viewer.
                    callback.navigateTo(
                            "NavigationFragment",
                            "navigation_right",
                            2);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }
                // Returning true for every URL means the WebView never loads a link on its own;
                // schemes not matched above are silently dropped.
                return true;
            }

        };



        webView.setWebViewClient(webViewClient);

        // NARROW_COLUMNS reflows text columns to fit the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        //ブラウザに合わせて表示する
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // DOMストレージへの書き込み対応
        webView.getSettings().setDomStorageEnabled(true);

        // プラグインを有効にする
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);


        // ソフトウェアレイヤーで描画する
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Below API 24 the geolocation database path points at the app's localstorage directory,
        // created if missing.
        if (Build.VERSION.SDK_INT < 24) {
            File databasePathFile   = getActivity().getDir("localstorage",0);
            if(!databasePathFile.exists()){
                databasePathFile.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databasePathFile.getPath());
        }

        //位置情報取得を有効化
        webView.getSettings().setGeolocationEnabled(true);

        // Custom headers go only on this first request and only when a token was passed; the app
        // ID is sent alongside even if it is empty.
        if (!clubToken.isEmpty()) {
            Map<String, String> header = new HashMap<>();
            header.put("bikeshop-app-id", appId);
            header.put("zr-club-token", clubToken);
            webView.loadUrl(url, header);
        } else {
            webView.loadUrl(url);
        }
        webView.setScrollContainer(true);

        // フッターを非表示にする
        LinearLayout linearLayoutFooter = webFrame.findViewById(R.id.web_footer);
        // The footer is hidden only if the layout contains it.
        if (linearLayoutFooter != null) {
            linearLayoutFooter.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy()
    {
        // Null when the view was never built; loading is stopped and clients detached before
        // destroy so no callbacks arrive afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // activity is set in onCreate, so this mainly guards a fragment resumed without one.
        if(activity!=null)
        {
            activity.clearPendingFlag();

            if(activity.homeFragment != null)
            {
                // Sets the home fragment's left and right icons and click handlers to the states
                // this screen expects.
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }

            if(activity.contentFragment != null)
            {
                // The content fragment is hidden whenever this page returns to the foreground.
                activity.setContentFragmentVisible(false);
            }

        }
    }

    @Override
    public void run()
    {
        try
        {
            // Posting to the main looper moves initWebView and the dialog change onto the UI
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    initWebView();
                    activity.setLoadingDialog(false);
                    // Navigation is re-enabled only when the activity has a home fragment.
                    if(activity!= null && activity.homeFragment != null)
                    {
                        activity.setNavigationEnabled(true);
                    }
                }
            });

        }
        catch (Exception ex)
        {
        }

    }
}
