/*
 * Shows a web page inside a fragment, under a navigation bar built in code. onCreate reads the
 * target URL from the "MOVE_URL" argument and turns on the activity's loading dialog. onCreateView
 * inflates the layout, creates the image loader with this fragment as its callback, and starts a
 * thread whose run posts setupViews to the main looper and then hides the loading dialog.
 * setupViews builds the bar's background, back button(s) and title image, then configures the
 * WebView and loads the URL. The title bitmap arrives later through onImageLoaded. onResume resets
 * the activity's navigation state, and onDestroy tears down the WebView.
 */
package app.fensanor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.util.Objects;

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
 * Implements the loader callback so title bitmaps come back to onImageLoaded, and Runnable so the
 * fragment itself is the body of the thread started in onCreateView.
 */
public class WebFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {
    RootActivityImpl activity;
    Resources resources;
    FrameLayout rootLayout;
    /**
     * Taken from the inflated layout in setupViews and set to null in onDestroy, so it is null
     * before setup has run and after destruction.
     */
    WebView webView;
    PalletImageLoader accessor;
    /**
     * Created in setupViews before loadImage is requested, so onImageLoaded always finds it
     * assigned.
     */
    ImageView imageView;
    DisplayMetrics displayMetrics;
    /**
     * Stays null when the arguments lack "MOVE_URL", and then setupViews loads no page.
     */
    String url;
    /**
     * Set by the ofuro-mode back button so that repeated taps navigate back only once; nothing in
     * this class resets it.
     */
    public boolean backPressed = false;

    // url移動関連
    private WebViewClient webViewClient = new WebViewClient(){

        // SSLエラー時処理
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes the WebView abort the load instead of continuing over the bad
            // certificate; the dialog offers only a negative button, and that button leaves the
            // page.
            handler.cancel(); //SSLエラーを無視しない（読み込み中止）
            AlertDialog.Builder builder = new AlertDialog.Builder(WebFragment.this.getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.navigateTo(tag, "page_back", null);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

        }

        // Returning false lets the WebView load http and https links itself; any other scheme
        // returns true, so the link is swallowed and nothing opens.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false; // 読み込みを実行
            } else {
                return true; // 読み込み処理中断
            }
        }
    };

    @Override
    public void onImageLoaded(Bitmap image, String item) {
        if (image != null) {
            // The cast truncates before the float is stored: a getScale() of 1000 gives a target
            // edge of 440.
            float requiredWidth = (int)(activity.getScale() * .44); // タイトル画像の最大サイズはフレームの44%
            float scaleW = requiredWidth / image.getWidth();
            float scaleH = requiredWidth / image.getHeight();
            // The smaller ratio fits the longer side: an 880x220 image gives scaleW 0.5 and scaleH
            // 2.0, so 0.5 wins and the result is 440x110; images smaller than the target are
            // enlarged because the ratio can exceed 1.
            float finalScale = Math.min(scaleW, scaleH);
            image = CommonMethod.scaleBitmap(image, image.getWidth() * finalScale, image.getHeight() * finalScale);
            imageView.setImageBitmap(image);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フラグメント名を指定
        this.tag = "WebFragment";

        //FragmentManagerからAcitivity（RootActivity）へキャスト
        activity = (RootActivityImpl)getActivity();

        //リソース
        resources = getActivity().getResources();

        // Arguments must be set, because containsKey is called on the bundle directly.
        final Bundle bundle = this.getArguments();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        if (bundle.containsKey("MOVE_URL")) {
            url = bundle.getString("MOVE_URL");
        }

        // Turned off only by the task that run posts, after setupViews finishes, so the dialog
        // covers view construction.
        activity.setLoadingDialog(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are built on a fresh creation, and also when a saved state exists but rootLayout
        // has not been built yet.
        if (savedInstanceState == null || rootLayout == null) {

            //fragment_web_omise_search.xmlをインフレート
            rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);

            //FragmentManagerからAcitivity（RootActivity）へキャスト
            activity = (RootActivityImpl)getActivity();

            //リソース
            resources = getActivity().getResources();

            // for Image Loading
            accessor = new PalletImageLoader(getActivity());
            // The callback must be registered before setupViews calls loadImage, and the thread is
            // started only after accessor exists.
            accessor.setCallback(this);
            new Thread(this).start();

        }

        // When an existing rootLayout is reused, the same view comes back and no second setup
        // thread starts.
        return rootLayout;
    }

    /**
     * Expects rootLayout, accessor, displayMetrics and url to be set already, and must run on the
     * main thread because it creates and attaches views.
     */
    private void setupViews() {

        //各ビューのレイアウト設定
        FrameLayout navigationFrame = rootLayout.findViewById(R.id.frame_navigation);
        ScrollView webScroll = rootLayout.findViewById(R.id.web_scroll);

        // スケール調整
        int marginWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                * this.activity.getZoomScale() / this.activity.scaleFactor2); // 実際の条件差を吸収

        File navBarFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "omiseapp/" + "nav_bar_bg.png");
        // Ofuro search mode swaps the "omiseapp/" background for the one in "ofurosearch/".
        if (activity.ofuroSearchMode) {
            navBarFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "ofurosearch/" + "nav_bar_bg.png");
        }
        Bitmap navBarBack = BitmapLoader.loadBitmap(navBarFile.getAbsolutePath());
        // スケール調整
        if (activity.getZoomScale() != 1) {
            // Scaling runs only when the zoom is not 1: a 100x50 bitmap at zoom 2 becomes 200x100.
            navBarBack = CommonMethod.scaleBitmap(navBarBack, navBarBack.getWidth() * activity.getZoomScale(), navBarBack.getHeight() * activity.getZoomScale());
        }
        navigationFrame.setBackground(new BitmapDrawable(getResources(), navBarBack));

        Objects.toString(activity.getExternalFilesDir(null));
        String imagePath = getResources().getString(R.string.app_name);
        int appId = Integer.parseInt(AppCommonData.getInstance().getContainerAppId());

        // 左矢印を追加
        String imagePathcom = AppSettings.getInstance(getContext()).getImageDirectory() + "omiseapp/" + "nav_icon_back.png";
        File reLoadFile = new File(imagePathcom);
        Bitmap bitmapleft = BitmapLoader.loadBitmap(reLoadFile.getAbsolutePath());
        if (activity.getZoomScale() != 1) {
            bitmapleft = CommonMethod.scaleBitmap(bitmapleft, bitmapleft.getWidth() * activity.getZoomScale(), bitmapleft.getHeight() * activity.getZoomScale());
        }
        ImageView imageviewleft = new ImageView(getActivity());
        imageviewleft.setImageBitmap(bitmapleft); //画像を指定
        FrameLayout.LayoutParams layoutParamsleft = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsleft.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsleft.leftMargin = marginWidth * 7; // 左側から少し空ける
        imageviewleft.setLayoutParams(layoutParamsleft); //レイアウト設定

        // This plain back button navigates on every tap, unlike the ofuro-mode button below, which
        // ignores repeated taps.
        imageviewleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navigateTo(tag, "page_back", null);
            }
        });
        navigationFrame.addView(imageviewleft);

        // ofurosearch用の戻るボタン
        if (activity.ofuroSearchMode) {
            // Loaded from the activity's common directory, not the settings image directory used
            // for the other bar images.
            String imagePathAppCom = activity.getCommonDirPath() + "ofurosearch/" + "nav_icon_back.png";
            File reAppLoadFile = new File(imagePathAppCom);
            Bitmap bitmapAppleft = BitmapLoader.loadBitmap(reAppLoadFile.getAbsolutePath());
            ImageView imageviewAppleft = new ImageView(getActivity());
            imageviewleft.setImageBitmap(bitmapAppleft); //画像を指定
            FrameLayout.LayoutParams layoutParamsAppleft = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsAppleft.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParamsAppleft.leftMargin = layoutParamsleft.leftMargin;
            imageviewleft.setLayoutParams(layoutParamsAppleft); //レイアウト設定
            imageviewAppleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once the first tap has set the flag, later taps return before navigating.
                    if ( backPressed == true ) { // 2回目以降何もしない
                        return;
                    }
                    backPressed = true;
                    activity.navigateTo(tag, "page_back", null);
                }
            });
            navigationFrame.addView(imageviewAppleft);
        }

        // タイトル画像対応
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The title area is 55% wide and 10% high of getScale(), times scaleFactor2: scale 1000
        // and factor 1 give 550x100, and CENTER_INSIDE keeps the bitmap's aspect ratio inside it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int)((activity.getScale() * .55) * activity.scaleFactor2), (int)(activity.getScale()*.1*activity.scaleFactor2));
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        String imageId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        // Only a positive numeric id requests an image; Integer.valueOf throws
        // NumberFormatException on non-numeric text.
        if (imageId != null && !imageId.equals("") && Integer.valueOf(imageId) > 0) {
            String requestParam = imageId;
            // Unless the use_image_v2023_api string is "1", the id is sent as "id=<imageId>";
            // otherwise it goes bare. The raw id is passed as the item key either way.
            if ( !activity.getString(R.string.use_image_v2023_api).equals("1") ) {
                requestParam = "id=" + imageId;
            }
            accessor.loadImage(getActivity(), requestParam, imageId);
        }
        navigationFrame.addView(imageView);

        // ナビゲーションバーのサイズ設定
        Bitmap navBarBg = BitmapLoader.loadBitmap(navBarFile.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if ( activity.getZoomScale() != 1 ){
                navBarBg = CommonMethod.scaleBitmap(navBarBg, navBarBg.getWidth() * activity.getZoomScale(), navBarBg.getHeight() * activity.getZoomScale());
            }
        }

        // WebView
        webView = rootLayout.findViewById(R.id.webView1);

        // ナビゲーションバーの高さ分だけ下げて配置する
        FrameLayout.LayoutParams layoutParams_web = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The bar is drawn over the WebView's top edge, so this margin keeps page content from
        // sitting under it.
        layoutParams_web.topMargin = navBarBg.getHeight();  // 上部を隠す
        webView.setLayoutParams(layoutParams_web);

        //WebView関連
        webView.setWebViewClient(webViewClient);
        // Handles the page's geolocation requests with dialogs instead of the default behaviour.
        webView.setWebChromeClient(new WebChromeClient(){
            // 位置情報使用不許可
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String yes = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonMethod.showCenteredAlert(getActivity(),title,message,yes);
            }
            // 位置情報使用許可ここから
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // 位置情報使用許可：タイトル（Locations permission）
                String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                // 位置情報使用許可：本文（Use geolocation information?）
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                // 位置情報使用許可：yes（Enable）
                String yes = getActivity().getResources().getString(R.string.dialog_button_yes);
                // 位置情報使用許可：no（Disable）
                String no = getActivity().getResources().getString(R.string.dialog_button_no);

                // アラートダイアログ表示
                AlertDialog dialog =
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(yes,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Grants access for this origin with retain set to
                                                // false, so the grant is not remembered.
                                                callback.invoke(origin, true, false);
                                            }
                                        })
                                .setNegativeButton(no,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining only closes the dialog; the callback is
                                                // never invoked with a refusal.
                                                dialog.dismiss();
                                            }
                                        }).show();
                // Applied after show, so back or outside taps cannot close the dialog without a
                // choice.
                dialog.setCancelable(false);
            }
        });

        //JavaScriptを有効にする。
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Pages rely on JavaScript and DOM storage, and the wide viewport with overview mode fits
        // wide pages to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);

        //ソフトウェアレイヤーで描画する
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //UserAgentの設定
        String ua = webView.getSettings().getUserAgentString();
        // Appends a fixed token to the default user agent so servers can tell requests come from
        // the app.
        webView.getSettings().setUserAgentString(ua + " PalletApp");

        //ズーム機能を有効に
        webView.getSettings().setBuiltInZoomControls(true);//ズーム機能可
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setSupportZoom(true);//ズーム使用可
        webView.getSettings().setDisplayZoomControls(false);//ズームコントロール不可

        //位置情報DBの保存先（API24未満）
        if(Integer.valueOf(Build.VERSION.SDK_INT) < 24){
            final File dir = getActivity().getDir("localstorage", 0x0000);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dir.getPath());
        }
        //位置情報を有効に
        webView.getSettings().setGeolocationEnabled(true);

        //URL読み込み
        if(url != null && !url.equals("")){
            webView.loadUrl(url);
        }

        // スクロールコンテナとして扱う
        webView.setScrollContainer(true);

    }

    // enter fragment
    @Override
    public void onResume() {

        super.onResume();

        // activity is assigned in onCreate; the guard skips the reset if it is still null.
        if (activity != null) {

            //各種状態の初期化
            activity.clearPendingFlag();
            activity.callCount = 0;
            activity.setPausedFlag(false);

            //Navigationバー
            if(activity.homeFragment != null){
                // The icon and listener codes belong to the home fragment; in ofuro mode the right
                // icon becomes 12 while the right click listener stays 5.
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(5);
                if (activity.ofuroSearchMode) {
                    activity.homeFragment.setRightIconState(12);
                }
                activity.homeFragment.setRightClickListener(5);
            }

            // コンテンツをINVISIBLEにする
            if(activity.contentFragment != null){
                // Hides the content fragment so it does not show behind this page.
                activity.setContentFragmentVisible(false);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Stopping the load and detaching both clients before destroy keeps late callbacks from
        // reaching this fragment; the null check covers a fragment destroyed before setupViews
        // ran.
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
    public void run() {
        // Runs on the background thread but only posts work, so the try covers creating the
        // handler and posting, not setupViews itself, which runs later on the main thread.
        try {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    setupViews();
                    // Hides the loading dialog that onCreate showed, once the views and WebView
                    // are configured.
                    activity.setLoadingDialog(false);
                }
            });
        }
        catch (Exception e) {
        }
    }
}
