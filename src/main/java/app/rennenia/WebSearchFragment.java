/*
 * Shows a web page in a fragment, under a navigation bar built from image files in the activity's
 * common directory. onCreate reads the target URL from the arguments and turns the activity's
 * loading dialog on. onCreateView inflates the layout once, registers the fragment with the image
 * loader, and starts a thread whose run posts buildLayout to the main looper, then turns the
 * dialog off. buildLayout adds back and close buttons and a logo view to the bar, configures the
 * WebView and loads the URL. The logo bitmap arrives later through onImageLoaded, and onDestroy
 * tears down the WebView that buildLayout assigned.
 */
package app.rennenia;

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

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Implements Runnable so the fragment itself can be handed to a Thread in onCreateView, and
 * implements the loader callback so the logo request made in buildLayout reports back here.
 */
public class WebSearchFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable {
    /**
     * Stays null when the arguments lack MOVE_URL, in which case buildLayout configures the
     * WebView but loads nothing.
     */
    String url;
    /**
     * Assigned only in buildLayout and cleared in onDestroy, so it is null until the posted layout
     * task has run.
     */
    WebView webView;
    FrameLayout frameLayout;
    /**
     * Created in buildLayout before loadImage is called, so onImageLoaded always has a view to
     * fill.
     */
    ImageView logoView;
    PalletImageLoader apiAccessor;
    Resources resources;
    RootActivityImpl rootActivity;
    DisplayMetrics displayMetrics;

    // ロゴ画像の読み込み完了
    @Override
    public void onImageLoaded(Bitmap bm, String tag) {
        // A null bitmap leaves the logo view empty.
        if (bm != null){
            // ロゴイメージ
            float scale = (int) (rootActivity.getScale() * 0.44);
            // scale is getScale() times 0.44, truncated to an int, and is the target edge in
            // pixels. For example, getScale() 1000 gives 440, so an 880×220 bitmap gives scaleW
            // 0.5 and scaleH 2.0.
            float scaleW = scale / bm.getWidth();
            float scaleH = scale / bm.getHeight();

            // 縦横の比率で小さい方を基準にする
            float ratio = Math.min(scaleW, scaleH);
            // Taking the smaller ratio (0.5 above) gives 440×110, so the whole logo fits a 440
            // square with its aspect kept. CENTER_INSIDE then fits it into the logo's layout box.
            bm = CommonMethod.scaleBitmap(bm, bm.getWidth() * ratio, bm.getHeight() * ratio);
            logoView.setImageBitmap(bm);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Passed to navigateTo by the back, close and SSL-cancel handlers.
        tag = "WebFragment";
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        Bundle arguments = getArguments();

        // 画面に合わせたサイズを取得
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Calls containsKey on getArguments() directly, so the fragment must be created with an
        // arguments bundle.
        if (arguments.containsKey("MOVE_URL")) {
            url = arguments.getString("MOVE_URL");
        }

        // Turned off only by the task that run posts, after buildLayout finishes.
        rootActivity.setLoadingDialog(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is built when there is no saved state or no existing frameLayout. Only a kept
        // instance with saved state returns the old layout, without rebuilding or reloading the
        // page.
        if (savedInstanceState == null || frameLayout == null)
        {
            frameLayout = (FrameLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web_omise_search, null);

            rootActivity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // Created before the thread starts, because the posted buildLayout calls loadImage on
            // it.
            apiAccessor = new PalletImageLoader(getActivity());
            // コールバックインタフェースとして自身を登録
            apiAccessor.setCallback(this);

            (new Thread(this)).start();
        }
        // Returned before the thread's posted task runs, so the bar and WebView are filled in
        // after the view is attached.
        return frameLayout;
    }


    @Override
    public void onDestroy() {
        // The null check covers a destroy that comes before the layout task ran. Clients are
        // detached before destroy so no page callback reaches this fragment afterwards.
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so coming back to this screen resets the activity's pending flag
        // and call count and reapplies the bar modes 3 and 4. It also hides the content fragment
        // again.
        if (rootActivity != null) {
            rootActivity.clearPendingFlag();
            rootActivity.callCount = 0;
            // ナビバー
            rootActivity.setNavigationEnabled(false);
            if (rootActivity.homeFragment != null) {
                rootActivity.homeFragment.setLeftIconState(3);
                rootActivity.homeFragment.setLeftClickListener(3);
                rootActivity.homeFragment.setRightIconState(4);
                rootActivity.homeFragment.setRightClickListener(4);
            }
            if (rootActivity.contentFragment != null) {
                rootActivity.setContentFragmentVisible(false);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * uiタスクでレイアウトを表示
     */
    @Override
    public void run() {
        // The thread does no work of its own. It only posts to the main looper, so buildLayout and
        // the dialog dismissal always run on the UI thread, after onCreateView has returned.
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    buildLayout();
                    rootActivity.setLoadingDialog(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * buildLayout レイアウト作成
     */
    private void buildLayout()
    {
        // ナビゲーションバー
        FrameLayout navBar = (FrameLayout) frameLayout.findViewById(R.id.frame_navigation);
        // スクロールビュー
        ScrollView webScroll = (ScrollView) frameLayout.findViewById(R.id.web_scroll);

        // サイズを計算
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
        // One dp in pixels divided by scaleFactor2, truncated. For example, density 3.0 and
        // scaleFactor2 1.5 give 2, so the 7 * pixel margins are 14 px. A quotient below 1
        // truncates to 0 and removes the margins.
        int pixel = (int) (px / rootActivity.scaleFactor2 );

        // 背景画像
        File palletImageFile = new File(rootActivity.getCommonDirPath() + "omiseapp/nav_bar_bg.png");
        Bitmap src = BitmapLoader.loadBitmap(palletImageFile.getAbsolutePath());

        // 背景画像をここで拡大・縮小
        if (rootActivity.getZoomScale()  != 1.0f)
        {
            // Scaled only when the zoom differs from exactly 1.0. Otherwise the loaded bitmap is
            // used as is.
            src = CommonMethod.scaleBitmap(src, src.getWidth() * rootActivity.getZoomScale(), src.getHeight() * rootActivity.getZoomScale());
        }

        BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), src);
        navBar.setBackground(imageDrawable);

        String path =  rootActivity.getCommonDirPath() + "omiseapp/nav_icon_back.png";
        File imageFile = new File(path);
        Bitmap b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());

        if (rootActivity.getZoomScale()  != 1.0f)
        {
            b = CommonMethod.scaleBitmap(b, b.getWidth() * rootActivity.getZoomScale(), b.getHeight() * rootActivity.getZoomScale());
        }

        // 戻るボタン作成
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(b);

        FrameLayout.LayoutParams leftlayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
        leftlayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        // The back button sits at the left edge, vertically centred, inset by 7 scaled units.
        leftlayoutParams.leftMargin = 7 * pixel;
        imageView.setLayoutParams(leftlayoutParams);

        // 画面を戻る
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back and close buttons both navigate with "page_back", so they behave the
                // same.
                rootActivity.navigateTo(tag, "page_back",null);
            }
        });

        navBar.addView(imageView);



        path =  rootActivity.getCommonDirPath() + "omiseapp/nav_icon_close.png";
        imageFile = new File(path);
        b = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());

        // 閉じるボタン
        if (rootActivity.getZoomScale()  != 1.0f)
        {
            b = CommonMethod.scaleBitmap(b, b.getWidth() * rootActivity.getZoomScale(), b.getHeight() * rootActivity.getZoomScale());
        }

        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(b);

        leftlayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
        leftlayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // The close button mirrors the back button on the right edge, with the same inset.
        leftlayoutParams.rightMargin = 7 * pixel;
        imageView.setLayoutParams(leftlayoutParams);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootActivity.navigateTo(tag, "page_back",null);
            }
        });

        navBar.addView(imageView);

        // ロゴ作成
        logoView = new ImageView(getActivity());
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // The logo box is getScale() times 0.55 by 0.1, each multiplied by scaleFactor2. For
        // example, getScale() 1000 and scaleFactor2 1 give 550×100.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                (int) (rootActivity.getScale() * 0.55 * rootActivity.scaleFactor2),
                (int) (rootActivity.getScale() * 0.1 * rootActivity.scaleFactor2)
        );

        logoParams.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;

        logoView.setLayoutParams(logoParams);

        // 画像が存在しない可能性もあるため、そのチェックを行う
        String idStr = AppSettings.getInstance(getContext()).getHeaderImageFilesId();
        int tagId = 0;
        // A null or empty id leaves tagId at 0, so no image is requested and the logo stays blank.
        // A non-numeric id makes Integer.valueOf throw NumberFormatException.
        if (idStr != null && !idStr.equals("")) {
            tagId = Integer.valueOf(idStr).intValue();
        }
        if (tagId > 0) {
            // 存在する場合
            String serial;
            // The string resource use_image_v2023_api selects the request form. With "1", id "42"
            // is sent as "42"; with any other value it is sent as "id=42". The raw id goes as the
            // third argument and comes back as the tag in onImageLoaded.
            if (rootActivity.getString(R.string.use_image_v2023_api).equals("1")) {
                // 新APIではputされた画像のSERIALを利用
                serial = idStr;
            } else {
                // 旧APIでは "id="をつける必要あり
                serial = "id=" + idStr;
            }
            apiAccessor.loadImage(getActivity(), serial, idStr);
        }

        navBar.addView(logoView);

        // The background is loaded again only to measure its height for the WebView's top margin.
        // It is scaled by the zoom only on API 24 and above, so a 100 px image at zoom 1.5 gives a
        // margin of 150 there and 100 on older versions.
        src = BitmapLoader.loadBitmap(palletImageFile.getAbsolutePath());

        // 背景画像をここで拡大・縮小
        Bitmap image = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rootActivity.getZoomScale() != 1.0f) {
            image = CommonMethod.scaleBitmap(src, src.getWidth() * rootActivity.getZoomScale(), src.getHeight() * rootActivity.getZoomScale());
        } else {
            image = src;
        }



        // android web
        webView = (WebView) frameLayout.findViewById(R.id.webView1);

        FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushes the WebView below the navigation bar by the background image's height instead of
        // overlapping it.
        webParams.topMargin = image.getHeight();
        webView.setLayoutParams(webParams);

        webView.setWebViewClient(webClient);
        WebChromeClient myWebChromeClient = new WebChromeClient() {
            // 位置情報の許可プロンプトが隠されたらエラーを表示
            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String errorTitle = getActivity().getResources().getString(R.string.dialog_error_title);
                String errorMsg = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String errorBT = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonMethod.showCenteredAlert(getActivity(), errorTitle, errorMsg, errorBT);
            }

            // 権限が必要なアクションの時に表示
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // Copied into finals so the anonymous dialog listeners can capture them.
                final String origin_ = origin;
                final GeolocationPermissions.Callback callback_ = callback;
                final String massage;
                final String titleMsg;

                //ダイアログ部品取得
                titleMsg = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                massage = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(titleMsg)
                        .setMessage(massage)
                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Grants location to this origin with retain set to false, so the
                                // grant is not remembered.
                                callback_.invoke(origin_, true, false);
                            }
                        })
                        .setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // No only closes the dialog and does not call the callback.
                                dialog.dismiss();
                            }
                        }).show();
                //画面外をタッチしてもダイアログを消さない設定
                dialog.setCancelable(false);
            }
        };
        webView.setWebChromeClient(myWebChromeClient);

        // JSを有効に
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Software rendering applies to this WebView only.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // パレットのユーザーエージェント付け加え
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a marker to the default user agent string rather than replacing it.
        userAgent += " PalletApp";
        webView.getSettings().setUserAgentString(userAgent);
        // ズームを有効に
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);

        // 位置情報のデータベースパスを設定
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File databaseDir = getActivity().getDir("localstorage", 0);
            if (!databaseDir.exists()) {
                databaseDir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(databaseDir.getPath());
        }

        // 位置情報を有効に
        webView.getSettings().setGeolocationEnabled(true);

        // Loading is skipped for a null or empty URL, so the page stays blank.
        if (url != null && ! url.equals("")) {
            // URLが設定されている場合に読み込む
            webView.loadUrl(url);
        }

        webView.setScrollContainer(true);
    }

    // WebViewClient
    private WebViewClient webClient = new WebViewClient() {
        // The dialog offers only one button. It cancels the load through the handler and navigates
        // back with "page_back".
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            // タイトル
            ab.setTitle(R.string.ofuro_search_security_title);
            // メッセージ
            ab.setMessage(R.string.ofuro_search_security_warning);
            // Negativeボタン
            ab.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //画面をクローズさせる
                    handler.cancel();
                    rootActivity.navigateTo(tag, "page_back",null);
                }
            });
            // AlertDialogを作成して取得
            AlertDialog ad = ab.create();
            // AlertDialogを表示
            ad.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // URLがhttpまたはhttpsから始まる場合はWebView内で読み込む
            if(url.startsWith("http:") || url.startsWith("https:")){
                return false;
            }

            // true trueを返すとクリックしたURLを開けない
            return true;
        }
    };
}
