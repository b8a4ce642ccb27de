/*
 * Shows a web page in an embedded WebView with back, forward, open-in-browser and reload buttons,
 * hosted by the app's root activity. onCreate reads the target URL from the fragment arguments and
 * shows the loading dialog. onCreateView inflates the layout and starts a thread whose run method
 * posts setupWebView and setupNavigationButtons to the main thread, then hides the loading dialog.
 * Member parameters may be appended to the first URL and to links the page follows, and the
 * WebViewClient sends PDFs, phone links and a login marker elsewhere. onResume turns the
 * activity's full-screen mode off and onPause turns it back on.
 */
package app.mycar;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Implements Runnable so the fragment itself can serve as the body of the setup thread started in
 * onCreateView.
 */
public class MyCarWebFragment extends AbstractCommonFragment implements Runnable {

    /**
     * Target URL taken from the MOVE_URL argument; prepareUrl may replace it with a parameterized
     * version before loading, and isAuthTargetHost compares hosts against that final value.
     */
    String url;
    WebView webView;
    LinearLayout webFrame;
    RelativeLayout rootLayout;
    /**
     * Host activity, cast in onCreate and again in onCreateView; it supplies the header fragments,
     * the loading dialog, the zoom scale and navigation.
     */
    RootActivityImpl activity;

    Resources resources;

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // 全画面表示フラグをOFF
            activity.setFullScreen(false);
            // After clearing the pending flag, the header's left and right icons are set to states
            // 1 and 2 with matching click listeners, and the content fragment is hidden while this
            // page is shown.
            activity.clearPendingFlag();
            if (activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(1);
                activity.homeFragment.setLeftClickListener(1);
                activity.homeFragment.setRightIconState(2);
                activity.homeFragment.setRightClickListener(2);
            }
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the onResume setting so the next screen gets full-screen mode back.
        if (activity != null) {
            // 全画面表示フラグをON
            activity.setFullScreen(true);
        }
    }

    @Override
    public void onDestroy() {

        // Stops loading and detaches both clients before destroying, so page events after this
        // point no longer reach this fragment's handlers; nulling the field makes a repeated call
        // skip the block.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ログ用のタグ設定
        tag = "WebFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        // The dialog shown here is hidden only by the task that run posts, once the WebView is
        // configured.
        activity.setLoadingDialog(true);

        //親Fragmentから渡された引数を取得
        Bundle args=getArguments();
        // An arguments Bundle is required here; without MOVE_URL the url field stays null.
        if(args.containsKey("MOVE_URL")){
            url = args.getString("MOVE_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates and starts setup only on a fresh start or when no layout exists yet; otherwise
        // the kept rootLayout is returned without setting up again.
        if( savedInstanceState == null || rootLayout == null ){
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_web_mycar, null);
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();
            // The thread only posts work to the main looper, so setup runs on the UI thread after
            // this method has returned the view.
            Thread thread_init_tab = new Thread(this);
            thread_init_tab.start();
        }
        return rootLayout;
    }

    /**
     * Rewrites url in place for the first load only. Example: a URL containing the link domain but
     * not the own domain gets member parameters appended, while a URL containing the own domain
     * stays unchanged even if it matches the keyword list.
     */
    private void prepareUrl() {
        //付加情報付きURLの作成:
        // 1. リンク先URLが対象ドメインを含むか、パラメータ付加対象かを確認する
        // 2. URLに自ドメインが含まれていないかチェックする
        // 3. 両方通ったら付加情報を付けていく
        String dom = RootActivityImpl.siteConfig.getOwnDomain();
        String dom1 = RootActivityImpl.linkConfig.getLinkDomain();
        String dom2 = RootActivityImpl.linkConfig.getSubLinkDomain();
        String dom3 = RootActivityImpl.linkConfig.getExtraLinkDomain();
        boolean hasParams = CommonMethod.isInKeywordList(url);
        if ((CommonMethod.containsEither(url, dom1) || CommonMethod.containsEither(url, dom2)||
                CommonMethod.containsEither(url, dom3) || hasParams) &&
                !CommonMethod.containsEither(url, dom)) {
            url = CommonMethod.appendMemberParam(activity, url);
        }
    }

    /**
     * Used for links followed inside the page; unlike prepareUrl it checks only the keyword list,
     * not the domains, and returns the input unchanged when nothing matches.
     */
    private String rewriteUrl(String url) {
        if (CommonMethod.isInKeywordList(url)) {
            url = CommonMethod.appendMemberParam(activity, url);
        }
        return url;
    }

    /**
     * Decides whether Basic auth credentials may be sent to a host. Example: with a configured
     * domain example.com, host shop.example.com matches through the dot suffix, while
     * badexample.com does not because the suffix must begin with a dot. Null or empty configured
     * domains are skipped.
     */
    private boolean isAuthTargetHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // The host of the first loaded page qualifies whatever the configured domains are.
        if (url != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
            return true;
        }
        String[] domains = {
                RootActivityImpl.siteConfig.getOwnDomain(),
                RootActivityImpl.linkConfig.getLinkDomain(),
                RootActivityImpl.linkConfig.getSubLinkDomain(),
                RootActivityImpl.linkConfig.getExtraLinkDomain()
        };
        for (String d : domains) {
            if (d != null && !d.isEmpty() && (host.equalsIgnoreCase(d)
                    || host.toLowerCase().endsWith("." + d.toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    private void setupWebView() {
        //webView初期化
        webFrame = rootLayout.findViewById(R.id.web_frame);
        // This private localstorage directory becomes the geolocation database path on releases
        // below Android 7.0.
        File locStgDir = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
        String dbPath = locStgDir.getPath();
        webView = webFrame.findViewById(R.id.webView1);
        WebViewClient viewClient = new WebViewClient(){

            public void onPageFinished(WebView v, String url) {
                // Syncing the enabled states here lets the StateListDrawables built below swap
                // between the normal and disabled images.
                if (v.canGoBack()) {
                    webFrame.findViewById(R.id.imageButton1).setEnabled(true);
                } else {
                    webFrame.findViewById(R.id.imageButton1).setEnabled(false);
                }
                if (v.canGoForward()) {
                    webFrame.findViewById(R.id.imageButton2).setEnabled(true);
                } else {
                    webFrame.findViewById(R.id.imageButton2).setEnabled(false);
                }

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					//webViewを前面にもってくる
					v.bringToFront();
				}

                // A PDF shown through the viewer still has .pdf in its URL, because
                // shouldOverrideUrlLoading embeds the original address as a parameter, so this
                // matches the viewer page and injects script that adjusts its layout.
                if (url.contains(".pdf")) {
                    // gviewの要素を一部削除し、表示を拡大する
                    v.loadUrl("javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()");
                }
            }

            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                //Basic認証（表示対象のホストに限る）
                if (isAuthTargetHost(host)) {
                    // Credentials come from the AppCommonData singleton; any other host gets
                    // cancel and receives no credentials.
                    handler.proceed(AppCommonData.getInstance().getUserId(), AppCommonData.getInstance().getUserPass());
                } else {
                    handler.cancel();
                }
            }

            /*
             * SSLError
             * 受信したSSLErrorのダイアログを出す
             * 証明書エラーのまま読み込みは進めない
             */
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The dialog's only button cancels the request and asks the activity to go back,
                // using this fragment's tag.
                AlertDialog.Builder sslerrBuilder = new AlertDialog.Builder(getActivity());
                sslerrBuilder.setTitle(R.string.ofuro_search_security_title);
                sslerrBuilder.setMessage(R.string.ofuro_search_security_warning);
                // キャンセルボタンが押された場合は前のページに戻る
                sslerrBuilder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        activity.navigateTo(tag, "page_back", null );
                    }
                });
                Dialog dialog = sslerrBuilder.create();
                dialog.show();
                return ;
            }

            public boolean shouldOverrideUrlLoading( WebView view, String url ){

                //PDFファイル表示 URLをgviewに読み込む
                if (url.contains(".pdf")) {
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url="+url);
                }
                else if (url.startsWith("tel:")) {
                    //電話番号を開く場合番号入力画面
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                    startActivity(callIntent);
                }
                //マイカーログイン画面へ遷移
                else if (url.contains("my_car_gnote=true")) {
                    // car_no and phone_no are passed on as read from the query; a missing
                    // parameter puts null into the bundle.
                    Uri uri = Uri.parse( url );

                    Bundle bundle = new Bundle();
                    String car_no = uri.getQueryParameter( "car_no" );
                    String phone_no = uri.getQueryParameter( "phone_no" );
                    bundle.putString( "USER_CAR_NUMBER" , car_no );
                    bundle.putString( "USER_PHONE_NUMBER" , phone_no );

                    callback.navigateTo( "", "MYCAR_LOGIN",  bundle );
                }
                else if( url.startsWith("http:") || url.startsWith("https:") ){
                    // 付加情報が必要なURLは付加したURLで読み込み直す
                    String headered_url = rewriteUrl(url);
                    // When parameters were appended, the new URL is loaded and true cancels the
                    // original request; false lets the WebView load an unchanged http or https URL
                    // by itself.
                    if (!url.equals(headered_url)) {
                        view.loadUrl(headered_url);
                        return true;
                    }
                    return false;
                }
                // Any other scheme is dropped without loading.
                return true;
            }
        };
        webView.setWebViewClient(viewClient);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        //Pluginを有効にする
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //Android7.0未満のみ設定する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //位置情報DBの保存先の設定
            if (! locStgDir.exists()) {
                locStgDir.mkdirs();
            }
            webView.getSettings().setGeolocationDatabasePath(dbPath);
        }
        //位置情報を有効にする
        webView.getSettings().setGeolocationEnabled(true);

        // Must run before loadUrl so that the parameterized URL is the one loaded and the one kept
        // in url for isAuthTargetHost.
        prepareUrl();
        //遷移先をロード
        webView.loadUrl(url);

        // Enabled web contents scroll status
        webView.setScrollContainer(true);

        //ボタン画像の設定
        ImageView button;
        Bitmap  bi;
        Bitmap  bt;
        BitmapDrawable pd;
        BitmapDrawable pd_dis;
        StateListDrawable stalistdrawable;
        float scale;
        // The activity's zoom scale enlarges both the button images and the footer height.
        scale = activity.getZoomScale();

        //戻るボタン
        button = (ImageButton)webFrame.findViewById(R.id.imageButton1);
        bi = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png").getAbsolutePath());
        // Scales only when the factor is not 1.0; for example a 40x30 image at scale 1.5 becomes
        // 60x45.
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale, (float) bi.getHeight()*scale) : bi);
        pd	= 	new BitmapDrawable(resources,bt);
        //無効状態の画像
        bi	=	BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"web/homepage_controll_back_disabled.png").getAbsolutePath());
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale , (float) bi.getHeight()*scale ) : bi);

        pd_dis	= 	new BitmapDrawable(resources,bt);
        stalistdrawable = new StateListDrawable();
        stalistdrawable.addState(new int[] {android.R.attr.state_enabled}, pd);
        // The negative state entry shows the disabled image whenever onPageFinished disables this
        // button.
        stalistdrawable.addState(new int[] {-android.R.attr.state_enabled}, pd_dis);
        button.setImageDrawable(stalistdrawable);

        //進むボタン
        button = (ImageButton)webFrame.findViewById(R.id.imageButton2);
        bi = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png").getAbsolutePath());
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale, (float) bi.getHeight()*scale) : bi);
        pd	= 	new BitmapDrawable(resources,bt);
        //無効状態の画像
        bi	=	BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "web/homepage_controll_next_disabled.png").getAbsolutePath());
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale, (float) bi.getHeight()*scale) : bi);
        pd_dis	= 	new  BitmapDrawable(resources,bt);
        stalistdrawable = new StateListDrawable();
        stalistdrawable.addState(new int[] {android.R.attr.state_enabled}, pd);
        stalistdrawable.addState(new int[] {-android.R.attr.state_enabled}, pd_dis);
        button.setImageDrawable(stalistdrawable);

        //ブラウザを開くボタン
        button = (ImageButton)webFrame.findViewById(R.id.imageButton3);
        bi = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png").getAbsolutePath());
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale, (float) bi.getHeight()*scale) : bi);
        pd	= 	new BitmapDrawable(resources,bt);
        // Holds only an enabled-state image, since onPageFinished never toggles this button.
        stalistdrawable = new StateListDrawable();
        stalistdrawable.addState(new int[] {android.R.attr.state_enabled}, pd);
        button.setImageDrawable(stalistdrawable);

        //更新
        button = (ImageButton)webFrame.findViewById(R.id.imageButton4);
        bi = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png").getAbsolutePath());
        bt = (scale != 1.0 ? CommonMethod.scaleBitmap(bi, (float) bi.getWidth()*scale, (float) bi.getHeight()*scale) : bi);
        pd	= 	new BitmapDrawable(resources,bt);
        stalistdrawable = new StateListDrawable();
        stalistdrawable.addState(new int[] {android.R.attr.state_enabled}, pd);
        button.setImageDrawable(stalistdrawable);


        //フッター部分のサイズの補正
        LinearLayout footerLayout = rootLayout.findViewById(R.id.web_footer);
        float dp = 50F; //dp換算
        // Converts 50dp to pixels and then applies the zoom; for example density 2.0 and scale 1.5
        // give 50 x 2.0 x 1.5 = 150 px, truncated to int for the height.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,resources.getDisplayMetrics()) * scale;

        android.widget.LinearLayout.LayoutParams lpar = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                (int)px
        );

        footerLayout.setLayoutParams(lpar);
    }
    /**
     * Wires the four footer buttons to the WebView and relies on setupWebView having already
     * assigned webFrame and webView.
     */
    private void setupNavigationButtons() {
        //イベントリスナの設定
        //戻るボタン
        ImageButton button = webFrame.findViewById(R.id.imageButton1);
        button.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        //進むボタン
        button = webFrame.findViewById(R.id.imageButton2);
        button.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        //ブラウザを開くボタン
        button = webFrame.findViewById(R.id.imageButton3);
        button.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Hands the currently loaded URL, including any parameters appended earlier, to an
                // external app through ACTION_VIEW.
                Uri uri = Uri.parse(webView.getUrl());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        //Reloadボタン
        button = webFrame.findViewById(R.id.imageButton4);
        button.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    @Override
    public void run() {
        try {
            // Posting to the main looper keeps all WebView and view work on the UI thread; the
            // background thread itself does nothing else.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setupWebView();
                    setupNavigationButtons();

                    // Hides the loading dialog shown in onCreate once setup is done, then
                    // re-enables navigation when the home fragment exists.
                    activity.setLoadingDialog(false);

                    if (activity != null) {
                        if (activity.homeFragment != null) {
                            activity.setNavigationEnabled(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
