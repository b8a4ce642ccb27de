/*
 * Shows a web page in an embedded WebView with back, forward, open-externally and reload buttons.
 * onCreate reads the start URL from the MOVE_URL argument and turns on the activity's loading
 * dialog. onCreateView inflates the layout and starts a thread whose only job is to post setup to
 * the main looper. That posted task runs initWebView, then setButtonListeners, then hides the
 * loading dialog. The WebViewClient keeps the back and forward buttons in step with the history,
 * and onDestroy tears the WebView down.
 */
package app.roadservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class WebFragment extends AbstractCommonFragment implements Runnable {

	// 開始URL
	String               startUrl;
	// ルートビュー
	RelativeLayout       rootLayout;
	// WebViewとボタンを含むフレーム
	LinearLayout         webFrame;
	// WebView
	WebView              webView;
	/**
	 * Host activity cast to RootActivityImpl, set in onCreate and again in onCreateView; it
	 * supplies the zoom scale, the loading dialog and the header fragment.
	 */
	RootActivityImpl     activity;
	Resources            resources;

	/**
	 * Must run on the main thread after onCreateView has inflated rootLayout, because every view
	 * lookup starts from rootLayout and then from the webFrame assigned here.
	 */
	private void initWebView() {
		webFrame = (LinearLayout) rootLayout.findViewById(R.id.web_frame);

		// ローカルストレージ用ディレクトリを取得
		getActivity().getDir("localstorage", Context.MODE_PRIVATE).getPath();

		webView = (WebView) webFrame.findViewById(R.id.webView1);

		// Installed before loadUrl so that the first page load already goes through these
		// callbacks.
		WebViewClient webClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {

				/*ボタンのEnabled切り替え*/
				if (webView.canGoBack()) {
					((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(true);
				} else {
					((ImageButton) webFrame.findViewById(R.id.imageButton1)).setEnabled(false);
				}

				if (webView.canGoForward()) {
					((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(true);
				} else {
					((ImageButton) webFrame.findViewById(R.id.imageButton2)).setEnabled(false);
				}

				// Below API level 19 the WebView is raised above its siblings after every load.
				if (Integer.valueOf(Build.VERSION.SDK_INT) < 19) {
					webView.bringToFront();
				}

				//Google DriveでPDFを表示する際のスタイルを指定する
				if(url.contains(".pdf")) {
					// PDF links are shown through the Google Docs viewer, whose URL carries the
					// original link as its url parameter, so it also contains .pdf and this script
					// runs once the viewer page has loaded.
					String javascript = "javascript:(function() { document.getElementsByClassName('ndfHFb-c4YZDc-Wrql6b')[0].remove();document.getElementsByClassName('ndfHFb-c4YZDc-q77wGc')[0].style.zoom='3';})()";
					webView.loadUrl(javascript);
				}
			}

			// Sends the stored user ID and password only when the challenging host equals the host
			// of startUrl, compared case-insensitively; any other host, or a null startUrl, goes
			// to the default handling.
			@Override
			public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
				String startHost = (startUrl != null) ? Uri.parse(startUrl).getHost() : null;
				if (startHost != null && startHost.equalsIgnoreCase(host)) {
					handler.proceed(AppCommonData.getInstance().getZuttorideUserId(), AppCommonData.getInstance().getZuttorideUserPass());
				} else {
					super.onReceivedHttpAuthRequest(webView, handler, host, realm);
				}
			}

			// Always returns true, so the WebView never follows a link on its own. PDF URLs are
			// wrapped in the viewer URL, tel: links open the dialer with the number filled in,
			// http and https links are loaded again in this same view, and any other scheme is
			// dropped. The .pdf test comes first, so an http link with .pdf anywhere in it, even
			// in its query, goes to the viewer.
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				if(url.contains(".pdf")) {
					view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
				//通話する時は通話画面を表示して、ブラウザ自体での動作は止める
				} else if(url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				//httpかhttpsの場合はその先を開く
				} else if(url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				}
				// ブラウザ自体での動作を止める
				return true;
			}

		};
		webView.setWebViewClient(webClient);

		// JavaScript must be enabled for the javascript: URL loaded in onPageFinished to run.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// JavaScriptAllow
		webView.getSettings().setJavaScriptEnabled(true);
		// 画面に合わせる
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		//外部から与えられた設定値に基づき，表示倍率を設定 (縮小表示可能な場合)
		webView.getSettings().setLoadWithOverviewMode(true);
		// JSで新しい窓を許可
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// localstrage有効
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		// Below API level 24 the geolocation database is kept in the app-private localstorage
		// directory, which is created first if it does not exist; on newer levels the path is not
		// set.
		if (Integer.valueOf(Build.VERSION.SDK_INT) < 24) {
			// Geolocation対応
			File file = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
			if (!file.exists()) {
				file.mkdirs();
			}
			webView.getSettings().setGeolocationDatabasePath(file.getPath());
		}

		webView.getSettings().setGeolocationEnabled(true);
		// 指定のURLを読み込む
		webView.loadUrl(startUrl);

		webView.setScrollContainer(true);

		{
			// Each button gets a StateListDrawable built from PNGs in the image directory. The
			// enabled entry is added first, and the disabled entry matches only when state_enabled
			// is absent, so setEnabled in onPageFinished swaps the picture.
			ImageView b = (ImageButton) webFrame.findViewById(R.id.imageButton1);
			// bitmap取得
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_back.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				// Scaled only when the zoom is not 1.0; for example, a zoom of 1.5 turns a 40 by
				// 40 pixel bitmap into 60 by 60.
				bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
			}
			BitmapDrawable prDrawable = new BitmapDrawable(resources, bitmap);
			// bitmap取得
			Bitmap bitmap2 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_back_disabled.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				bitmap2 = CommonMethod.scaleBitmap(bitmap2, activity.getZoomScale() * bitmap2.getWidth(), activity.getZoomScale() * bitmap2.getHeight());
			}
			BitmapDrawable prDrawable2 = new BitmapDrawable(resources, bitmap2);
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, prDrawable);
			stateListDrawable.addState(new int[]{- android.R.attr.state_enabled}, prDrawable2);
			b.setImageDrawable(stateListDrawable);
		}

		{
			ImageView b = (ImageButton) webFrame.findViewById(R.id.imageButton2);
			// bitmap取得
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_next.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
			}
			BitmapDrawable prDrawable = new BitmapDrawable(resources, bitmap);
			// bitmap取得
			Bitmap bitmap2 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_next_disabled.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				bitmap2 = CommonMethod.scaleBitmap(bitmap2, activity.getZoomScale() * bitmap2.getWidth(), activity.getZoomScale() * bitmap2.getHeight());
			}
			BitmapDrawable prDrawable2 = new BitmapDrawable(resources, bitmap2);
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, prDrawable);
			stateListDrawable.addState(new int[]{- android.R.attr.state_enabled}, prDrawable2);
			b.setImageDrawable(stateListDrawable);
		}

		{
			// The open-externally and reload buttons are not disabled anywhere in this class, so
			// they get only an enabled image.
			ImageView b = (ImageButton) webFrame.findViewById(R.id.imageButton3);
			// bitmap取得
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_out.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
			}
			BitmapDrawable prDrawable = new BitmapDrawable(resources, bitmap);
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, prDrawable);
			b.setImageDrawable(stateListDrawable);
		}
		
				
		{
			ImageView b = (ImageButton) webFrame.findViewById(R.id.imageButton4);
			// bitmap取得
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()
					+ "web/homepage_controll_reload.png").getAbsolutePath());
			// 拡大
			if (activity.getZoomScale() != 1.0f) {
				bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
			}
			BitmapDrawable prDrawable = new BitmapDrawable(resources, bitmap);
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, prDrawable);
			b.setImageDrawable(stateListDrawable);
		}
		
	}

	/**
	 * Must run after initWebView, because webFrame is null until that method assigns it. The third
	 * button passes the current URL to whichever app handles ACTION_VIEW.
	 */
	private void setButtonListeners() {
		((ImageButton) webFrame.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goBack();
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.goForward();
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// webView.getUrl() is null before any page has loaded, so nothing is opened then.
				String url = webView.getUrl();
				if (url == null) {
					return;
				}
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		((ImageButton) webFrame.findViewById(R.id.imageButton4)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = "WebFragment";
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		// The loading dialog turned on here is turned off by the task that run posts once setup
		// has finished.
		activity.setLoadingDialog(true);

		Bundle arguments = getArguments();
		// Without MOVE_URL, startUrl stays null.
		if (arguments.containsKey("MOVE_URL")) {
			startUrl = arguments.getString("MOVE_URL");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up on a fresh start, and after a restore when no rootLayout
		// is kept.
		if(savedInstanceState == null || rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_web_zuttoride, null);
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			// The thread only posts initWebView and setButtonListeners to the main looper, so
			// setup runs after this method has returned rootLayout.
			new Thread(this).start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// The clients are detached and the view destroyed before super is called; setting webView
		// to null makes any later call skip this block.
		if(webView != null) {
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

		// On every resume the header's left icon and handler are set to mode 1 and the right ones
		// to mode 2, and the content fragment is hidden when one exists.
		if(activity != null) {
			activity.clearPendingFlag();
			if(activity.homeFragment != null) {
				activity.homeFragment.setLeftIconState(1);
				activity.homeFragment.setLeftClickListener(1);
				activity.homeFragment.setRightIconState(2);
				activity.homeFragment.setRightClickListener(2);
			}
			if(activity.contentFragment != null) {
				activity.setContentFragmentVisible(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void run() {
		try {
			// Views may only be touched on the main thread, so the setup is posted to a Handler on
			// the main looper instead of running on this background thread.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// initWebView must come before setButtonListeners, which finds the buttons
					// through the webFrame that initWebView assigns.
					initWebView();
					setButtonListeners();
					activity.setLoadingDialog(false);
					if(activity != null && activity.homeFragment != null) {
						activity.setNavigationEnabled(true);
					}
				}
			});
		} catch(Exception e) {
			// 例外処理なし
		}
	}

}
