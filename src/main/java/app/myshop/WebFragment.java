/*
 * Shows a web page in an in-app WebView below a custom navigation bar and above a footer with
 * back, forward, open-externally and reload buttons. onCreate reads the target URL from the
 * "MOVE_URL" argument and turns on the activity's loading dialog. onCreateView inflates the
 * layout, creates the image loader with this fragment as its callback, and starts a thread whose
 * run only posts the view setup back to the main looper. On the main thread, setupViews builds the
 * bar, requests the header logo, configures and loads the WebView and skins the footer;
 * setupFooterListeners then wires the buttons and the loading dialog is turned off. The shared
 * webViewClient hands non-http links to other apps and, after each page, keeps the footer buttons'
 * enabled state in step with the WebView's history.
 */
package app.myshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Acts as its own image callback so the logo can be filled in when the download arrives, and as a
 * Runnable used only to move setup onto the main thread.
 */
public class WebFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {

    /**
     * Cached in onCreate and again in onCreateView; used for navigation, scale values, the loading
     * dialog and the navigation fragment.
     */
    RootActivityImpl activity;
    /**
     * Must exist before setupViews runs, because setupViews calls loadImage on it; onCreateView
     * creates it before starting the setup thread.
     */
    PalletImageLoader imageAccessor;

    /**
     * Display metrics come from onCreate and turn dp values into pixels in setupViews.
     */
    Resources resources;
    DisplayMetrics displayMetrics;

    /**
     * Kept across view re-creation; onCreateView reuses it only when it is non-null and a saved
     * state bundle is present.
     */
    FrameLayout rootLayout;
    /**
     * The WebView, logo and footer stay null until the posted setup runs, and the callbacks that
     * use them depend on that setup having finished.
     */
    WebView webView;
    ImageView logoView;
    LinearLayout footerLayout;
    /**
     * Stays null when the argument is missing, and setupViews then loads no page.
     */
    String moveUrl;

    /**
     * False here and never changed in this class; when true, setupViews lifts the footer above the
     * content fragment's footer.
     */
    boolean useFooterMargin = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // navigateTo calls in this class pass this tag so the activity knows which screen is
        // asking to go back.
        tag="WebFragment";

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // Dereferenced without a null check, so the fragment must be created with an arguments
        // bundle.
        Bundle b = getArguments();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        if ( b.containsKey("MOVE_URL") ) {
            moveUrl = b.getString("MOVE_URL");
        }

        // Shown here and hidden only at the end of the posted setup in run, so it covers the whole
        // time the views are being built.
        activity.setLoadingDialog(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Rebuilds whenever there is no saved state, so every normal creation gets a fresh layout
        // and a new setup thread. Only a restore that still holds a layout reuses it and skips
        // setup.
        if (rootLayout == null || savedInstanceState == null) {
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise, null);

            // Caches the same activity and resources that onCreate already stored.
            activity=((RootActivityImpl) getActivity());
            resources=getActivity().getResources();

            imageAccessor = new PalletImageLoader(this.getActivity());
            // With this fragment registered, finished downloads come back through onImageLoaded;
            // the setup thread is started just after this.
            imageAccessor.setCallback(this);

            ( new Thread(this) ).start();

        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {

        // Stops loading and detaches both clients before destroy, so no page or dialog callback
        // reaches this fragment after teardown; nulling the field lets later checks see that the
        // view is gone.
        if( webView != null){
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment returns to the front, this resets the activity's pending,
        // call-count and paused state and sets the navigation fragment's icons and click handlers.
        if (activity != null) {
            activity.clearPendingFlag();
            activity.callCount=0;
            activity.setPausedFlag(false);

            NavigationFragment homeFragment = activity.homeFragment;
            if(homeFragment !=null){
                homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);

                activity.homeFragment.setRightIconState(5);
                activity.homeFragment.setRightClickListener(7);
            }

            // Hides the activity's content fragment while the web page is on screen.
            if(activity.contentFragment !=null){
                this.activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    @Override
    public void onImageLoaded(Bitmap bitmap, String file) {

        // A null bitmap from a failed load leaves the logo empty. logoView is already set here
        // because setupViews creates it before it requests the image.
        if (bitmap != null) {
            // Fits the bitmap in a square whose side is 44% of getScale, and the smaller factor
            // keeps the aspect ratio. Example: scale 1000 gives 440; an 880x220 bitmap gives
            // factors 0.5 and 2.0, so 0.5 is used and the result is 440x110.
            int displayHeight = (int) (this.activity.getScale() * 0.44);
            float widthScaleFactor = (float) displayHeight / (float) bitmap.getWidth();
            float heightScaleFactor = (float) displayHeight / (float) bitmap.getHeight();
            float scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

            Bitmap logoBitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scaleFactor, bitmap.getHeight() * scaleFactor);
            logoView.setImageBitmap(logoBitmap);
        }

    }

    private void setupViews() {

        FrameLayout navFrame = rootLayout.findViewById(R.id.frame_navigation);
        // One dp in pixels divided by scaleFactor2; the back icon's left margin is seven of these
        // units.
        int buf = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) / this.activity.scaleFactor2);


        // Folder named from the external files dir, the app name and the container app id; the
        // back icon is read from its template/ja subfolder.
        String template_path = this.activity.getExternalFilesDir(null) + "/" + getResources().getString(R.string.app_name) + "_" + AppCommonData.getInstance().getContainerAppId();

        // The bitmap is dereferenced when the zoom scale is not 1, so the background file must
        // load in that case.
        File nav_bg = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
        Bitmap layout_nav_bg  =BitmapLoader.loadBitmap(nav_bg.getAbsolutePath());
        Bitmap scale_layout_nav_bg = layout_nav_bg;
        // Scales by the zoom factor only when it differs from 1. Example: 720x96 at zoom 1.5
        // becomes 1080x144.
        if( this.activity.getZoomScale()!=1) {
            scale_layout_nav_bg = CommonMethod.scaleBitmap(layout_nav_bg,
                layout_nav_bg.getWidth() * this.activity.getZoomScale(),
                layout_nav_bg.getHeight() * this.activity.getZoomScale());
        }

        BitmapDrawable bd = new BitmapDrawable(getResources(), scale_layout_nav_bg);
        navFrame.setBackground(bd);


        File return_img = new File(template_path +"/template/ja/nav_icon_back.png");
        Bitmap layout_return_img  =BitmapLoader.loadBitmap(return_img.getAbsolutePath());
        Bitmap scale_return_img = layout_return_img;
        if( this.activity.getZoomScale()!=1) {
            scale_return_img = CommonMethod.scaleBitmap(layout_return_img,
                layout_return_img.getWidth() * this.activity.getZoomScale(),
                layout_return_img.getHeight() * this.activity.getZoomScale());
        }

        // The back icon sits vertically centred at the left of the bar; tapping it asks the
        // activity to go back with "page_back".
        ImageView return_custom = new ImageView(getActivity());
        return_custom.setImageBitmap(scale_return_img);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_VERTICAL;
        flp.leftMargin = buf*7;
        return_custom.setLayoutParams(flp);
        return_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navigateTo(tag, "page_back", null);
            }
        });
        navFrame.addView(return_custom);

        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Logo box is 55% by 10% of getScale times scaleFactor2, centred in the bar, and
        // CENTER_INSIDE keeps the bitmap within it. Example: scale 1000 and factor 1 give 550x100.
        FrameLayout.LayoutParams logo_param = new FrameLayout.LayoutParams(
                (int) (this.activity.getScale() * 0.55*this.activity.scaleFactor2),
                (int) (this.activity.getScale() * 0.1*this.activity.scaleFactor2),
                Gravity.CENTER);

        logoView.setLayoutParams(logo_param);

        // A null or empty id leaves id at 0 and skips the request. Any other value must be
        // numeric, because Integer.valueOf throws otherwise; zero or negative ids are also
        // skipped.
        String download_id= AppSettings.getInstance(this.getContext()).getHeaderImageFilesId();
        int id=0;
        if(download_id != null && download_id.equals("")==false ){
            id = Integer.valueOf(download_id);
        }
        if(  id > 0){
            // When the resource flag is "1", the bare id is the query; otherwise the query is
            // "id=<id>". Example: id 42 gives "42" or "id=42". The id itself is passed as the file
            // key.
            String avility =  this.activity.getResources().getString(R.string.use_image_v2023_api);
            String query;
            if(avility.equals("1")){
                query = download_id;
            }else{
                query = "id=" + download_id;
            }

            imageAccessor.loadImage( getActivity(), query, download_id);
        }

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), "test", Toast.LENGTH_SHORT).show();
            }
        });

        navFrame.addView(logoView);



        // Reloads the same bar background and scales it only on API N and later when zoom is not
        // 1; its height becomes the top margin of ll_p below.
        Bitmap tmp_nav_template_bg = BitmapLoader.loadBitmap(nav_bg.getAbsolutePath());

        Bitmap nav_template_bg = tmp_nav_template_bg;

        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.activity.getZoomScale()!=1) {
            nav_template_bg = CommonMethod.scaleBitmap(tmp_nav_template_bg, tmp_nav_template_bg.getWidth() * this.activity.getZoomScale(), tmp_nav_template_bg.getHeight() * this.activity.getZoomScale());
        }


        // built but never applied to any view
        FrameLayout.LayoutParams ll_p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ll_p.topMargin = nav_template_bg.getHeight();

        // Attaches the shared client that routes links and updates the footer buttons after each
        // page.
        webView = rootLayout.findViewById(R.id.webView1);
        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String button = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonMethod.showCenteredAlert( getActivity(), title,message,button);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                String buttonYes = getActivity().getResources().getString(R.string.dialog_button_yes);
                String buttonNo = getActivity().getResources().getString(R.string.dialog_button_no);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show()
                        .setCancelable(false);
            }
        });

        // Narrow-column layout, JavaScript, wide viewport with overview mode so pages fit the
        // screen width, and DOM storage; the view renders with a software layer.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);


        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The server sees the WebView's default agent string followed by the " PalletApp" token.
        String ua = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(ua + " PalletApp");

        WebSettings webSettings = webView.getSettings();
        // Pinch zoom is on while the on-screen zoom buttons stay hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        webSettings.setDisplayZoomControls(false);

        // Below API N, a private "localstorage" directory, created if missing, serves as the
        // geolocation database path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            final File dir = this.getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);


        // A page loads only for a non-empty URL; otherwise the WebView stays blank.
        if (moveUrl != null && !moveUrl.equals("")) {
            webView.loadUrl(moveUrl);
        }

        webView.setScrollContainer(true);

        footerLayout = rootLayout.findViewById(R.id.web_footer);

        // The back and next buttons each get a StateListDrawable with enabled and disabled images.
        // The first matching state wins, and onPageFinished flips the enabled flag to swap them.
        ImageButton backButton = footerLayout.findViewById(R.id.imageButton1);

        File backEna = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png");
        Bitmap backEnable  =BitmapLoader.loadBitmap(backEna.getAbsolutePath());
        BitmapDrawable btnBack = new BitmapDrawable(resources, backEnable);

        File backDis = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back_disabled.png");
        Bitmap backDisable  =BitmapLoader.loadBitmap(backDis.getAbsolutePath());
        BitmapDrawable btnBackDisable = new BitmapDrawable(resources, backDisable);

        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_enabled},btnBack);
        state.addState(new int[]{-android.R.attr.state_enabled},btnBackDisable);
        backButton.setImageDrawable(state);

        ImageButton nextButton = footerLayout.findViewById(R.id.imageButton2);

        File nextEna = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png");
        Bitmap nextEnable  =BitmapLoader.loadBitmap(nextEna.getAbsolutePath());
        BitmapDrawable btnNext = new BitmapDrawable(resources, nextEnable);

        File nextDis = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next_disabled.png");
        Bitmap nextDisable  =BitmapLoader.loadBitmap(nextDis.getAbsolutePath());
        BitmapDrawable btnNextDisable = new BitmapDrawable(resources, nextDisable);

        StateListDrawable stateNext = new StateListDrawable();
        stateNext.addState(new int[]{android.R.attr.state_enabled},btnNext);
        stateNext.addState(new int[]{-android.R.attr.state_enabled},btnNextDisable);
        nextButton.setImageDrawable(stateNext);

        // The external-browser and reload buttons get only an enabled-state image; nothing in this
        // class disables them.
        ImageButton browserButton = footerLayout.findViewById(R.id.imageButton3);

        File outBrowser = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png");
        Bitmap outBrowserEnable  =BitmapLoader.loadBitmap(outBrowser.getAbsolutePath());
        BitmapDrawable btnOutBr = new BitmapDrawable(resources, outBrowserEnable);


        StateListDrawable stOutBr = new StateListDrawable();
        stOutBr.addState(new int[]{android.R.attr.state_enabled},btnOutBr);
        browserButton.setImageDrawable(stOutBr);

        ImageButton reloadButton = footerLayout.findViewById(R.id.imageButton4);

        File outReload = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png");
        Bitmap outReloadEnable  =BitmapLoader.loadBitmap(outReload.getAbsolutePath());
        BitmapDrawable btnReload = new BitmapDrawable(resources, outReloadEnable);


        StateListDrawable stReload = new StateListDrawable();
        stReload.addState(new int[]{android.R.attr.state_enabled},btnReload);
        reloadButton.setImageDrawable(stReload);

        // The footer is 50 dp tall, and its bottom margin is the content fragment's footer height
        // minus 15 dp. Example: at density 2 with a 200 px footer, the height is 100 px and the
        // margin 170 px. contentFragment must be non-null when this flag is set.
        if( useFooterMargin ) {
            LinearLayout web_footer = rootLayout.findViewById(R.id.web_footer);

            int FOOTER_MARGIN_BOTTOM_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
            int BASE_FOOTER_HEIGHT_DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());

            LinearLayout.LayoutParams web_footer_p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    BASE_FOOTER_HEIGHT_DP);

            web_footer_p.bottomMargin = (int) this.activity.contentFragment.getFooterHeight() - FOOTER_MARGIN_BOTTOM_DP;

            web_footer.setLayoutParams(web_footer_p);
        }

    }

    /**
     * Relies on setupViews having set footerLayout and webView; run calls it right after
     * setupViews on the main thread.
     */
    private void setupFooterListeners() {
        ImageButton backButton = footerLayout.findViewById(R.id.imageButton1);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        ImageButton nextButton = footerLayout.findViewById(R.id.imageButton2);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });

        ImageButton browserButton = footerLayout.findViewById(R.id.imageButton3);

        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens the WebView's current URL with ACTION_VIEW, so a page must already be
                // loaded for getUrl to return one.
                Uri uri = Uri.parse(webView.getUrl());

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);


            }
        });

        ImageButton reloadButton = footerLayout.findViewById(R.id.imageButton4);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                webView.reload();

            }
        });
    }


    /**
     * True when the package manager finds the package. A failed lookup leaves info null, so the
     * result is false.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }
        return (info != null);
    }

    /**
     * Initialised when the fragment is constructed, so it already exists when setupViews attaches
     * it.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView load http and https itself; every other scheme
            // returns true below, so the WebView never loads it.
            if( url.startsWith("http:") || url.startsWith("https:") ) {
                return false;
            }else{
                // intent: URLs go to LINE, or to its store page when LINE is not installed
                if (url.startsWith("intent:")) {

                    // When the hard-coded package is installed, the intent: URL is parsed, given
                    // the BROWSABLE category, and stripped of component and selector, so it
                    // resolves only through its action and data. Parse errors and a missing
                    // handler are both ignored.
                    if( isAppInstalled( "jp.naver.line.android") == true ){

                        try

                        {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {

                            }
                        } catch
                        (URISyntaxException ex)

                        {
                        }
                    }else{
                        // When the package is absent, its store listing opens through a market:
                        // URI, with the web store page as the fallback if nothing handles market:.
                        try {
                            startActivity(
                                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "jp.naver.line.android")));
                        }catch (android.content.ActivityNotFoundException anfe)
                        {
                            startActivity(
                                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" +"jp.naver.line.android")));
                        }
                    }


                } else {

                    // Any other scheme, such as tel: or mailto:, goes to ACTION_VIEW from the
                    // WebView's context; any exception is dropped and the page stays as it was.
                    try {

                        String location = url;
                        Uri uri = Uri.parse(location);
                        Intent in = new Intent(Intent.ACTION_VIEW, uri);
                        view.getContext().startActivity(in);
                    } catch (Exception e) {

                    }

                }
                return true;
            }
        }


        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl)
        {
            // Each load error shows a long toast with a fixed message; the WebView keeps whatever
            // it rendered.
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each finished page, the back and next buttons are enabled to match the
            // history, which also switches their StateListDrawable images.
            if (view.canGoBack()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            }else{
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }

            if (view.canGoForward()){
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            }else{
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }

            // Before KitKat, the WebView is raised above its siblings; later versions do nothing
            // here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            } else {
                view.bringToFront();
            }

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler , SslError error) {

            // The SSL error dialog offers one button, which cancels the load through the handler
            // and then asks the activity to navigate back with "page_back".
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.ofuro_search_security_title);
            alertDialogBuilder.setMessage(R.string.ofuro_search_security_warning);

            alertDialogBuilder
               .setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    activity.navigateTo(tag, "page_back", null);
                }
            });


            AlertDialog d=alertDialogBuilder.create();
            d.show();
        }
    };

    @Override
    public void run(){

        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    setupFooterListeners();

                    activity.setLoadingDialog(false);
                }
            });
        }catch (Exception e){

        }
    }
}
