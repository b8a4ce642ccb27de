/*
 * Shows one web page inside the app: a navigation bar with back and close icons and a store logo,
 * a WebView that loads the URL passed in the fragment arguments, and a footer with back, forward,
 * open-externally and reload buttons. onCreateView inflates the layout and starts a thread that
 * only posts to the main looper, so buildNavigationBar runs first (it creates and configures
 * webView) and bindFooterButtons second (its listeners use webView). The shared webViewClient
 * keeps http and https pages inside the view, hands other schemes to other apps and keeps the
 * footer buttons' enabled state in step with the page history. The store logo is fetched by
 * PalletImageLoader and arrives later through onImageLoaded. onDestroy releases the WebView.
 */
package app.alert;

import android.annotation.SuppressLint;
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
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.net.URISyntaxException;

import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Acts as both the background Runnable started in onCreateView and the image callback for the logo
 * request made in buildNavigationBar.
 */
public class WebFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback,Runnable {
	RootActivityImpl rootActivity;
	Resources resources;
	FrameLayout rootLayout;
    /**
     * Null when the arguments lack the MOVE_URL key. It is loaded only when non-empty, and
     * onResume also puts it into the footer key.
     */
    String moveUrl; //遷移先URL
	DisplayMetrics displayMetrics;
	LinearLayout footerLayout;
    boolean navigationEnabled = false;
    /**
     * Chooses between the two footer sizing branches at the end of bindFooterButtons.
     */
    boolean useBottomMargin = false;    // trueの場合、footerに下マージンを追加
    /**
     * Taken from the inflated layout in buildNavigationBar. onDestroy sets it back to null after
     * destroying it.
     */
    WebView webView;
    /**
     * Created in onCreateView with this fragment as its callback, so a logo request made later
     * ends in onImageLoaded.
     */
    PalletImageLoader accessor;
    /**
     * Created in buildNavigationBar before the logo request is sent, so onImageLoaded finds it set
     * when the request was made from there.
     */
    ImageView logoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments bundle. The loading dialog shown at the end is hidden again in onResume and
		// after the UI thread builds the views.
		super.onCreate(savedInstanceState);
		tag = "WebFragment";
        this.rootActivity = (RootActivityImpl)getActivity();
        this.resources = getActivity().getResources();
        Bundle bundle = getArguments();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();

        if (bundle.containsKey("MOVE_URL")) {
            this.moveUrl = bundle.getString("MOVE_URL");
        }
        rootActivity.setLoadingDialog( true);

    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		// The layout is inflated, and the build thread started, only when there is no saved state
		// or no layout yet. When a saved state arrives and rootLayout still exists, the same
		// layout, with its WebView and history, is returned without being rebuilt.
		if ( savedInstanceState == null || rootLayout == null ){
		    rootLayout = (FrameLayout)this.getActivity().getLayoutInflater().inflate( R.layout.fragment_web_wagamachi, null);
            this.rootActivity = (RootActivityImpl) getActivity();
            this.resources = this.getActivity().getResources();

            accessor = new PalletImageLoader( getActivity());
            accessor.setCallback( this );

            // バックグランドの画面表示
            Thread thread = new Thread(this);
            thread.start();

		}
		
		return rootLayout;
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
		if(this.rootActivity != null) {
			this.rootActivity.clearPendingFlag();
			this.rootActivity.setLoadingDialog(false);
            // ヘッダー表示
            if( this.rootActivity != null ) {
                if (this.rootActivity.homeFragment != null){
                    this.rootActivity.homeFragment.setLeftIconState(3);
                    this.rootActivity.homeFragment.setRightIconState(4);
                }
            }
            // フッター表示
			if(this.rootActivity.contentFragment != null) {
				this.rootActivity.addNavigationFooter("WEB," + moveUrl, null);
                this.rootActivity.setContentFragmentVisible( false ); // コンテンツ隠す
		    }
		}
    }


	@Override
	public void onActivityCreated( Bundle savedInstanceState ){
		super.onActivityCreated( savedInstanceState );
		
	}
	
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }
	
	@Override
	public void onDestroy(){
        // WebViewを破棄
        if (this.webView != null) {
            // The order matters: stop loading first, then detach both clients so no further
            // callbacks reach this fragment, then destroy. Nulling the field makes a second call
            // skip this block.
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }
		super.onDestroy();
	}
	
	/**
	 * 並列処理Thread用のrunメソッド
	 * 終了を待ってから画面描画処理を行う
	 */
	public void run(){

		// ダイアログ制御
		try {
			// スレッド完了/画面描画同期用ハンドラ
			Handler testHandler = new Handler(Looper.getMainLooper());
			// 画面制御はUIスレッドから実施
			testHandler.post(new Runnable() {
				// buildNavigationBar must run before bindFooterButtons, because the footer
				// listeners and onPageFinished use webView, which is assigned there.
				public void run() {
					buildNavigationBar();
					bindFooterButtons();
					rootActivity.setLoadingDialog(false);
				}
			});
		}
		catch(Exception e) {
			// 何もしない
		}
	}


    /**
     * ナビゲーションバーとWebViewの生成
     */
    @SuppressLint("SetJavaScriptEnabled")
	private void buildNavigationBar() {
	    // Icons are added as children of this FrameLayout in the order back, logo, close. The bar
	    // background comes from the image directory, while the icons come from the external files
	    // template tree.
	    FrameLayout layout = rootLayout.findViewById(R.id.frame_navigation);
	    ScrollView scrollView = rootLayout.findViewById(R.id.web_scroll);
	    // Turns 1dp into pixels and then scales it by zoom over scaleFactor2. With density 2, zoom
	    // 1.5 and scaleFactor2 1.0, this gives 2px and then 3.0.
	    float containerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.displayMetrics);
	    containerPadding = (this.rootActivity.getZoomScale() * containerPadding) / this.rootActivity.scaleFactor2;
	    Bitmap image;
	    Bitmap scaledImage;
	    File f;
		f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");
	    image = BitmapLoader.loadBitmap(f.getAbsolutePath());
	    // When the zoom is exactly 1.0 the loaded bitmap is used as is. Otherwise it is resized to
	    // zoom times each side, so a 100x40 image at zoom 1.5 becomes 150x60. The same pattern
	    // repeats for every image below.
	    scaledImage  = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
	    layout.setBackground( new BitmapDrawable( this.getResources(), scaledImage ) );

        // Root of the template images: the external files dir, then "/", the app name, "_" and the
        // container app id.
        StringBuffer imagePath = new StringBuffer( this.rootActivity.getExternalFilesDir(null) + "/" + this.getResources().getString(R.string.app_name) + "_" + AppCommonData.getInstance().getContainerAppId());

		f = new File( imagePath.toString() + "/template/ja/nav_icon_back.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(scaledImage);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		// The cast applies before the multiplication, so the fraction is dropped first. A padding
		// of 2.6 gives 2*7 = 14px, not 18.
		lp.leftMargin = (int)containerPadding * 7;
		iv.setLayoutParams( lp);
		iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rootActivity.navigateTo(tag, "page_back", null );
            }
        });
		layout.addView( iv);

		// 店舗ロゴ取得
		logoView = new ImageView(getActivity());
		logoView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
		// Box sizes are fractions of getScale times scaleFactor2: 55% wide and 10% high.
		// CENTER_INSIDE keeps the logo inside the box without cropping.
		FrameLayout.LayoutParams logoFp = new FrameLayout.LayoutParams(
                (int)(this.rootActivity.getScale() * 0.55 * this.rootActivity.scaleFactor2),
                (int)(this.rootActivity.getScale() * 0.10 * this.rootActivity.scaleFactor2) );
        logoFp.gravity = Gravity.CENTER;
        logoView.setLayoutParams( logoFp);
        String store_id = AppSettings.getInstance( getContext() ).getHeaderImageFilesId();
		// A null or empty id gives 0, and no logo is requested. A non-numeric id makes
		// Integer.valueOf throw NumberFormatException.
		int storeId = ( store_id != null && !store_id.equals( "") ) ? Integer.valueOf( store_id): 0;
        if(storeId > 0) {
            String query = store_id;
            // The query form depends on a string resource. "1" sends the bare id; any other value
            // sends "id=" plus the id, so id 12 becomes "id=12".
            if( !this.rootActivity.getString( R.string.use_image_v2023_api).equals("1")) {
                query = "id=" + store_id;
            }
			accessor.loadImage( this.getActivity(), query, store_id);
        }
		logoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Toast.makeText( getContext(), "test", Toast.LENGTH_SHORT).show();
			}
		});
		layout.addView( logoView);

	    f = new File(imagePath.toString() + "/common/ja/omiseapp/nav_icon_close.png" );
        image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
		iv = new ImageView(getActivity());
		iv.setImageBitmap(scaledImage);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
		lp.rightMargin = (int)containerPadding * 7;
		iv.setLayoutParams( lp);
		iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close icon navigates with the "back_wagamachi_app" action, while the left
                // icon uses "page_back".
                rootActivity.navigateTo(tag, "back_wagamachi_app", null );
            }
        });
		layout.addView( iv);


	    // Loads the bar background again so that its scaled height can be used as the top margin
	    // of full-size layout params.
	    f = new File( AppSettings.getInstance( this.rootActivity.getApplicationContext()).getImageDirectory() + "omiseapp/nav_bar_bg.png");

	    image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
	    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    lp.topMargin = scaledImage.getHeight();

		this.webView = rootLayout.findViewById(R.id.webView1);
		this.webView.setWebViewClient(this.webViewClient);
		this.webView.setWebChromeClient(new WebChromeClient(){
			// Geolocation permission request.
			@Override
			public void onGeolocationPermissionsHidePrompt(){

				String title = getActivity().getResources().getString(R.string.dialog_error_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
				String button_close = getActivity().getResources().getString(R.string.dialog_button_close);
				CommonMethod.showAlert(getActivity(),title,message,button_close);
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){
				String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
				String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
				String button_yes = getActivity().getResources().getString(R.string.dialog_button_yes);
				String button_no = getActivity().getResources().getString(R.string.dialog_button_no);
				// Dialog to ask user for location permissions
				new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// origin = the origin trying to access the navigator.geolocation object
								// true = allow geolocation on the website
								callback.invoke(origin, true, false);
							}
						})
						.setNegativeButton(button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show()
						.setCancelable(false);
			}
		});
		// Wide viewport together with overview mode makes pages fit the screen width. DOM storage
		// lets pages use localStorage.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setUseWideViewPort(true);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// js geolocation
		// SDKがN未満の場合は指定が必要
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			File storage = getActivity().getDir("localstorage", 0); // <-- use private dir
			if(!storage.exists()) storage.mkdirs();
			String storagePath = storage.getPath();
			this.webView.getSettings().setGeolocationDatabasePath(storagePath);
		}
		this.webView.getSettings().setGeolocationEnabled(true);

		// An empty or null moveUrl leaves the view blank and loads nothing.
		if(moveUrl != null && !moveUrl.equals( "")) {
			this.webView.loadUrl(this.moveUrl); //Webページをロード
		}
		this.webView.setScrollContainer(true);
	}

    /**
     * Web用フッターボタンの画像・サイズ・イベントの設定
     */
    @SuppressLint("NewApi")
	private void bindFooterButtons() {
		// Button ids 1 to 4 are back, forward, open externally and reload. Each image is loaded
		// and zoom-scaled in the same way as in buildNavigationBar.
		footerLayout = rootLayout.findViewById(R.id.web_footer);
		ImageButton back = footerLayout.findViewById(R.id.imageButton1);
		Bitmap image;
        Bitmap scaledImage;
		File f;
		f = new File( AppSettings.getInstance( this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
		BitmapDrawable backEnabledDrawable = new BitmapDrawable(this.resources, scaledImage);


		f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_back_disabled.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
        BitmapDrawable backDisabledDrawable = new BitmapDrawable(this.resources, scaledImage);

		// The enabled entry is added first, and the disabled entry matches the negated attribute.
		// onPageFinished switches between them by calling setEnabled.
		StateListDrawable backStateListDrawable = new StateListDrawable();
		backStateListDrawable.addState(new int[]{android.R.attr.state_enabled}, backEnabledDrawable); // ボタンEnabled状態の場合
		backStateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, backDisabledDrawable); // ボタンDisabled状態の場合
		back.setImageDrawable(backStateListDrawable);

		ImageButton next = footerLayout.findViewById(R.id.imageButton2);
		f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
        BitmapDrawable nextEnabledDrawable = new BitmapDrawable(this.resources, scaledImage);

        f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_next_disabled.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
        BitmapDrawable nextDisabledDrawable = new BitmapDrawable(this.resources, scaledImage);

		StateListDrawable nextStateListDrawable = new StateListDrawable();
		nextStateListDrawable.addState(new int[]{android.R.attr.state_enabled}, nextEnabledDrawable); // ボタンEnabled状態の場合
		nextStateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, nextDisabledDrawable); // ボタンDisabled状態の場合
		next.setImageDrawable(nextStateListDrawable);

        ImageButton out = footerLayout.findViewById(R.id.imageButton3);
		f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_out.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
        BitmapDrawable outEnabledDrawable = new BitmapDrawable(this.resources, scaledImage);

		// Only an enabled-state image is registered for the open-externally and reload buttons.
		StateListDrawable outStateListDrawable = new StateListDrawable();
		outStateListDrawable.addState(new int[]{android.R.attr.state_enabled}, outEnabledDrawable); // ボタンEnabled状態の場合
		out.setImageDrawable(outStateListDrawable);


		ImageButton reload = footerLayout.findViewById(R.id.imageButton4);
		f = new File(AppSettings.getInstance(this.rootActivity.getApplicationContext()).getImageDirectory() + "web/homepage_controll_reload.png");
		image = BitmapLoader.loadBitmap(f.getAbsolutePath());
        scaledImage = ( this.rootActivity.getZoomScale() != 1.0f ) ? CommonMethod.scaleBitmap( image, this.rootActivity.getZoomScale()*image.getWidth(), this.rootActivity.getZoomScale()*image.getHeight() ) : image;
        BitmapDrawable reloadEnabledDrawable = new BitmapDrawable(this.resources, scaledImage);

		StateListDrawable reloadStateListDrawable = new StateListDrawable();
		reloadStateListDrawable.addState(new int[]{android.R.attr.state_enabled}, reloadEnabledDrawable); // ボタンEnabled状態の場合
		reload.setImageDrawable(reloadStateListDrawable);

		// The first branch keeps a fixed 50dp height and sets the bottom margin to the content
		// footer height minus 15dp: a 150px footer at density 2 gives 150 - 30 = 120px. The else
		// branch scales 50dp by zoom: density 2 and zoom 1.5 give 150px.
		if(useBottomMargin) {
			footerLayout = rootLayout.findViewById(R.id.web_footer);
			int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
			int backFooterHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
			LinearLayout.LayoutParams llsblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, backFooterHeight);
			llsblp.bottomMargin = (int) this.rootActivity.contentFragment.getFooterHeight() - bottomMargin;
			footerLayout.setLayoutParams(llsblp);
		}
		else {
			int footerHeightSize = 50;
			footerLayout = rootLayout.findViewById(R.id.web_footer);
			int backFooterHeight = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, footerHeightSize, resources.getDisplayMetrics()) * this.rootActivity.getZoomScale());
			LinearLayout.LayoutParams llsblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, backFooterHeight);
			footerLayout.setLayoutParams(llsblp);
		}

		// フッターボタンのイベント
		((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
		((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
		// 表示中のページを外部ブラウザで開く
		((ImageButton) footerLayout.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the currently shown URL to ACTION_VIEW, so another app opens it.
                Uri uri = Uri.parse(webView.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
		((ImageButton) footerLayout.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * Created when the fragment is constructed, so it already exists when buildNavigationBar
     * attaches it.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        //この処理で画面遷移をWebViewにさせる
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            // Returning false lets the WebView load http and https pages itself.
            if ( url.startsWith("http:") || url.startsWith("https:") ) {
                return false;
            }

            // WebView内でロードするのでなければ、Intent経由で処理
			if ( url.startsWith("intent:")) {
          // When the fixed package is installed, the intent URI is parsed and started with
          // new-task and single-top flags. Parse errors and a missing activity are swallowed.
          // Otherwise the store page for that package opens, falling back to the web store URL if
          // no store app handles the market scheme.
          if ( isAppInstalled("jp.naver.line.android")) {
	      try {
	        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// ページから任意のコンポーネントを起動させない
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
	                getActivity().startActivity(intent);
	            } catch (ActivityNotFoundException e) {
					// どうにもできない
	            }
				} catch (URISyntaxException e) {
           // どうにもできない
	      }
					}
					else {
						try {
	                startActivity(new Intent(Intent.ACTION_VIEW,
	                        Uri.parse( "market://details?id=jp.naver.line.android")));
	            } catch (android.content.ActivityNotFoundException e) {
	                // Google Playを起動(ブラウザ)
					    	startActivity(new Intent(Intent.ACTION_VIEW,
	              Uri.parse("http://play.google.com/store/apps/details?id=jp.naver.line.android")));
	            	}
					}
			}
			else {
				// Any other scheme goes to ACTION_VIEW, and any exception while parsing or
				// starting is ignored.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              view.getContext().startActivity(intent);
				} catch (Exception e) {
				}
			}
			// Returning true means the WebView does not try to load non-http URLs itself.
			return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load. The enabled state set here picks the enabled or disabled
            // image of the back and forward buttons.
            if (view.canGoBack()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton1)).setEnabled(false);
            }
            if (view.canGoForward()) {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(true);
            } else {
                ((ImageButton) footerLayout.findViewById(R.id.imageButton2)).setEnabled(false);
            }
			// KITKATより前のバージョンのみ対応として頭に出す
			if(Integer.valueOf(Build.VERSION.SDK_INT) < 19) {
				view.bringToFront();
			}
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Any reported load error shows a fixed long toast. The page itself is not changed
            // here.
            Context context = getActivity();
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, "通信エラー", duration);
            toast.show();
        }

        /**
         * SSLエラーを処理する
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The dialog offers only a cancel button. Pressing it cancels the request through the
            // handler and navigates back with "page_back".
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder( getActivity());
            alertBuilder.setTitle(R.string.ofuro_search_security_title);
            alertBuilder.setMessage(R.string.ofuro_search_security_warning);
            alertBuilder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    rootActivity.navigateTo( tag, "page_back", null);
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    };

    /**
     * パッケージがインストールされているか
     * @param packageName
     * @return true:インストールされている false:されていない
     */
	public boolean isAppInstalled( String packageName){
        // A NameNotFoundException leaves ai null, so an unknown package returns false.
        PackageManager pm = this.rootActivity.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo( packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ai != null;
     }

    @Override
    public void onImageLoaded( Bitmap bitmap, String tag) {
        // A null bitmap leaves the logo empty. The logo is fitted into a square of 0.44 times
        // getScale using the smaller ratio. With scale 1000 the square is 440, and an 800x200
        // image gets ratio min(0.55, 2.2) = 0.55, giving 440x110. Smaller images are enlarged the
        // same way.
        if( bitmap != null ) {
			float logoMaxSize = (int)(0.44*this.rootActivity.getScale());
			float ratio =  Math.min( logoMaxSize/bitmap.getWidth(), logoMaxSize/bitmap.getHeight());
			Bitmap scaledImage = CommonMethod.scaleBitmap( bitmap, ratio*bitmap.getWidth(), ratio*bitmap.getHeight() );
			logoView.setImageBitmap(scaledImage);
        }
    }
}
