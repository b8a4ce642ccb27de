/*
 * Builds the friend-invite screen: onCreate caches the host activity and resources and turns the
 * loading dialog on, and onCreateView inflates the layout, tiles a wood background and starts a
 * worker thread with this fragment as its Runnable. run waits 400 ms and then posts
 * buildIntroduceView to the main thread. buildIntroduceView adds a heading, a scrollable
 * invitation text built from the app name, URL and user code, three share buttons and a bottom
 * note, and the posted task then hides the loading dialog. The share buttons share the shareBusy
 * flag, and onDestroy clears rootView, which makes a build that is still pending return early.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import app.storage.AppLauncher;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Implementing Runnable lets onCreateView hand the fragment itself to a worker thread, and run is
 * that thread's entry point.
 */
public class IntroduceFragment extends AbstractCommonFragment implements
		PageMarker, Runnable {

	/**
	 * Set in onCreate from getActivity; the view building, the click callbacks and onResume all
	 * read it, so onCreate must run before any of them.
	 */
	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootView;
	/**
	 * Null until buildIntroduceView assembles it; it is both the text shown in the box and the
	 * text handed to the LINE launcher.
	 */
	private String introduceText = null;

	/**
	 * Shared by the three share buttons: a click sets it, and only the callbacks passed to openApp
	 * clear it, so taps are ignored until one of them has run.
	 */
	public boolean shareBusy = false;
    /**
	 * View要素のセットアップ
	 */

	private void buildIntroduceView() {
		// Returns when onDestroy has already dropped the view before the delayed post ran.
		if (rootView == null) {
			return;
		}

		ScrollView stanpSc = (ScrollView)rootView.findViewById(R.id.scrollView1);
		final FrameLayout introduce_frame = (FrameLayout)stanpSc.findViewById(R.id.introduce_frame);//最大スクロールのフレーム
		final FrameLayout scroll_frame = (FrameLayout)introduce_frame.findViewById(R.id.scroll_frame);
		final ScrollView scrollIntro = (ScrollView)rootView.findViewById(R.id.scrollIntro);
		final TextView introText = (TextView)scrollIntro.findViewById(R.id.txt_introduce);

		TextView text = new TextView(getActivity());
		text.setText(resources.getString(R.string.introduce_title_top));
		text.setTypeface(null, Typeface.BOLD);
		// The locale checks are substring tests on strings such as "en_US"; with zoom 1.5, "en_US"
		// gives 24 sp, "vi_VN" gives 18 sp and any other locale 27 sp.
		if(Locale.getDefault().toString().contains("th")||Locale.getDefault().toString().contains("en")) {
			text.setTextSize(16f* activity.getZoomScale());
		} else if (Locale.getDefault().toString().contains("vi")) {
			text.setTextSize(12.0f* activity.getZoomScale());
		}else {
			text.setTextSize(18f* activity.getZoomScale());
		}
		text.setTextColor(Color.rgb(42, 42, 42));

		FrameLayout.LayoutParams text_Params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		text_Params.gravity = Gravity.CENTER;
		// Margins here are fractions of activity.getScale(); for example, a scale of 1000 gives a
		// 35 px top margin.
		text_Params.topMargin = (int)(activity.getScale() * 0.035);
		text.setLayoutParams(text_Params);
		introduce_frame.addView(text);

		Bitmap introduce_bg = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"introduce/box_copy_text.png");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Scaling is skipped only when the zoom is exactly 1.0; a 600x400 image at zoom 1.5
		// becomes 900x600.
		if (activity.getZoomScale() != 1.0f) {
			introduce_bg = CommonMethod.scaleBitmap(introduce_bg,
					(introduce_bg.getWidth() * activity.getZoomScale()),
					(introduce_bg.getHeight() * activity.getZoomScale()));
		}
		// Converts the fixed offsets used below into pixels; with density 2.0 and zoom 1.0 it is
		// 2.0.
		float baseScale = activity.getDensity()* activity.getZoomScale();

		// The frame is sized to the scaled background bitmap, so the box image is drawn without
		// stretching.
		FrameLayout.LayoutParams scroll_frame_params = new FrameLayout.LayoutParams(
				introduce_bg.getWidth(), introduce_bg.getHeight());
		scroll_frame_params.gravity = Gravity.CENTER_HORIZONTAL;
		scroll_frame_params.topMargin = (int) (activity.getScale() * 0.15);
		scroll_frame.setLayoutParams(scroll_frame_params);
		scroll_frame.setBackground(new BitmapDrawable(getResources(),introduce_bg));

		FrameLayout.LayoutParams scrIntro_params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrIntro_params.topMargin = (int) (activity.getScale() * 0.075);
		scrIntro_params.bottomMargin = (int)(activity.getScale() * 0.02);
		scrollIntro.setLayoutParams(scrIntro_params);

		String top_sentence = resources.getString(R.string.dialog_introduce_top);
		String center_sentence = resources.getString(R.string.dialog_introduce_center);
		String last_sentence = resources.getString(R.string.dialog_introduce_last);
		// Japanese applies when the locale string contains "ja" or is exactly "yo": two blank
		// lines, app name, top sentence, newline, URL, center sentence, the code in parentheses,
		// then the last sentence. Other locales format the app name into a separate top string
		// instead.
		if (Locale.getDefault().toString().contains("ja")||Locale.getDefault().toString().equals("yo")) {
			introduceText = "\n\n"+RootActivityImpl.appInfo.getAppName()+top_sentence+"\n"+RootActivityImpl.appInfo.getIntroductionUrl()+center_sentence+"("+RootActivityImpl.userInfo.getIntroduceCode()+")"+last_sentence;//日本語
		} else {
			top_sentence = "\n\n"+resources.getString(R.string.dialog_introduce_top_en, RootActivityImpl.appInfo.getAppName());//その他言語
			introduceText = top_sentence+RootActivityImpl.appInfo.getIntroductionUrl()+center_sentence+"("+RootActivityImpl.userInfo.getIntroduceCode()+")"+last_sentence;
		}
		// With the code disabled, the text is cut down to the app name, top_sentence as the branch
		// above left it, a newline and the URL, so the code and the later sentences are dropped.
		if(!RootActivityImpl.appConfig.isIntroduceCodeEnabled()){
			introduceText = RootActivityImpl.appInfo.getAppName()+top_sentence+"\n"+RootActivityImpl.appInfo.getIntroductionUrl();
		}
		introText.setText(introduceText);
		// 行間
		final float spacingExtra = 6;
		// Adds 6 dp of extra line spacing, converted to pixels with the display density (18 px at
		// density 3.0), and keeps the multiplier at 1.0.
		introText.setLineSpacing(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, spacingExtra, getResources()
						.getDisplayMetrics()), 1.0f);
		introText.setTextSize(13f* activity.getZoomScale());
		introText.setTextColor(Color.rgb(42, 42, 42));
		FrameLayout.LayoutParams introText_params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The shorter text without a code is centered horizontally and sits 5 dp from the top; the
		// text with a code is centered both ways.
		if(!RootActivityImpl.appConfig.isIntroduceCodeEnabled()){
			introText_params.gravity = Gravity.CENTER_HORIZONTAL;
			introText_params.topMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
		}else {
			introText_params.gravity = Gravity.CENTER;
		}
		introText_params.leftMargin = (int)(activity.getScale() * 0.04);
		introText_params.rightMargin = (int)(activity.getScale() * 0.04);
		introText.setLayoutParams(introText_params);
		introText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
             public boolean onLongClick(View v) {
				// Copies the box's current text under an empty label and confirms with a dialog;
				// returning false leaves the long press unconsumed.
				ClipboardManager clippMgr = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("",introText.getText().toString());
				clippMgr.setPrimaryClip(clipData);
				String copy_message = resources.getString(R.string.dialog_copy_box);
				showMessageDialog(copy_message);
				return false;
            }
        });
		introText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				// Lets the text's direct parent intercept touches but asks the grandparent not to,
				// so a drag on the text scrolls the inner box instead of the page.
				introText.getParent().requestDisallowInterceptTouchEvent(false);
				introText.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		//LINE
		File introduce_sns_line_f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"introduce/introduce_sns_line.png");
		//強制的にbitmapを生成
		String introduce_sns_line_path =  introduce_sns_line_f.getAbsolutePath();
		// Each button icon is loaded from the image directory and zoom-scaled in the same way as
		// the box background.
		Bitmap introduce_sns_line = BitmapLoader.loadBitmap(introduce_sns_line_path);
		if (activity.getZoomScale() != 1.0f) {
			introduce_sns_line = CommonMethod.scaleBitmap(
					introduce_sns_line,
					(introduce_sns_line.getWidth() * activity.getZoomScale()),
					(introduce_sns_line.getHeight() * activity.getZoomScale()));
		}
		ImageButton lineBtn = new ImageButton(this.getActivity());
		lineBtn.setImageBitmap(introduce_sns_line);
		// Clears the default button background so that only the icon bitmap shows; API levels
		// below 16 use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			lineBtn.setBackgroundDrawable(null);
		} else {
			lineBtn.setBackground(null);
		}
		lineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores the tap while an earlier launch from any of the three buttons is still
				// waiting for its callback.
				if(shareBusy){
					return;
				}
				shareBusy = true;
				// Only the LINE launcher receives introduceText; the Twitter and Facebook
				// launchers are built with null.
				AppLauncher checkPackage = new AppLauncher(activity, introduceText);
				// The first callback clears the flag and logs a screen view, and the second only
				// clears it. Inside the lambda, this is the anonymous click listener, so the
				// logged name is that inner class's name.
				checkPackage.openApp("jp.naver.line.android", resources.getString(R.string.dialog_install_line), () ->{
					shareBusy = false;
					AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_line), this.getClass().getName());
                    return null;
                }, () -> {
					shareBusy = false;
                    return null;
                });
				// Called right after openApp returns, whichever callback runs later, with a
				// one-item list.
				List<String> props = Arrays.asList("11");
				showMessagesAsync(getActivity(), props);
			}
		});

		FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
				introduce_sns_line.getWidth(),introduce_sns_line.getHeight());
		lineParams.gravity = Gravity.TOP;
		// The three buttons form a column through top margins of 430, 607 and 784 times baseScale
		// and share this left margin; at baseScale 2.0 that gives 860, 1214 and 1568 px, all 24 px
		// from the left.
		lineParams.topMargin =(int)(430.0*baseScale);
		lineParams.leftMargin = (int)(12.0*baseScale);
		int leftMargin1 = lineParams.leftMargin;
		lineBtn.setLayoutParams(lineParams);
		introduce_frame.addView(lineBtn);

		//Twitter
		File introduce_sns_twitter_f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"introduce/introduce_sns_twitter.png");
		String introduce_sns_twitter_path =  introduce_sns_twitter_f.getAbsolutePath();
		Bitmap introduce_sns_twitter = BitmapLoader.loadBitmap(introduce_sns_twitter_path);
		if (activity.getZoomScale() != 1.0f) {
			introduce_sns_twitter = CommonMethod.scaleBitmap(
					introduce_sns_twitter,
					(introduce_sns_twitter.getWidth() * activity.getZoomScale()),
					(introduce_sns_twitter.getHeight() * activity.getZoomScale()));
		}
		ImageButton twitterBtn = new ImageButton(this.getActivity());
		twitterBtn.setImageBitmap(introduce_sns_twitter);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			twitterBtn.setBackgroundDrawable(null);
		} else {
			twitterBtn.setBackground(null);
		}
		twitterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shareBusy){
					return;
				}
				shareBusy = true;
				// The same guard, release and log pattern as the LINE button, with its own package
				// and install message.
				AppLauncher checkPackage = new AppLauncher(activity,null);
				checkPackage.openApp("com.twitter.android", resources.getString(R.string.dialog_install_twitter),() -> {
					shareBusy = false;
					AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_twitter), this.getClass().getName());
                    return null;
                },() -> {
					shareBusy = false;
                    return null;
                });
				List<String> props = Arrays.asList("11");
				showMessagesAsync(getActivity(), props);
			}
		});
		FrameLayout.LayoutParams twitterParams = new FrameLayout.LayoutParams(
				introduce_sns_twitter.getWidth(),
				introduce_sns_twitter.getHeight());
		twitterParams.gravity = Gravity.TOP;
		twitterParams.topMargin = (int)(607.0*baseScale);
		twitterParams.leftMargin = leftMargin1;
		twitterBtn.setLayoutParams(twitterParams);
		introduce_frame.addView(twitterBtn);
		//fesbook
		File introduce_sns_facebook_f = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"introduce/introduce_sns_facebook.png");
		String introduce_sns_facebook_path =  introduce_sns_facebook_f.getAbsolutePath();
		Bitmap introduce_sns_facebook = BitmapLoader.loadBitmap(introduce_sns_facebook_path);
		if (activity.getZoomScale() != 1.0f) {
			introduce_sns_facebook = CommonMethod.scaleBitmap(
					introduce_sns_facebook,
					(introduce_sns_facebook.getWidth() * activity.getZoomScale()),
					(introduce_sns_facebook.getHeight() * activity.getZoomScale()));
		}

		ImageButton fbBtn = new ImageButton(this.getActivity());
		fbBtn.setImageBitmap(introduce_sns_facebook);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			fbBtn.setBackgroundDrawable(null);
		} else {
			fbBtn.setBackground(null);
		}
		fbBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shareBusy){
					return;
				}
				shareBusy = true;
				AppLauncher checkPackage = new AppLauncher(activity,null);
				checkPackage.openApp("com.facebook.katana", resources.getString(R.string.dialog_install_facebook),() -> {
					shareBusy = false;
					AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_facebook), this.getClass().getName());
                    return null;
                },() -> {
					shareBusy = false;
                    return null;
                });
				List<String> props = Arrays.asList("11");
				showMessagesAsync(getActivity(), props);
			}
		});
		FrameLayout.LayoutParams fbParams = new FrameLayout.LayoutParams(
				introduce_sns_facebook.getWidth(),
				introduce_sns_facebook.getHeight());
		fbParams.gravity = Gravity.TOP;
		fbParams.topMargin =(int)(784.0*baseScale);
		fbParams.leftMargin = leftMargin1;
		fbBtn.setLayoutParams(fbParams);
		introduce_frame.addView(fbBtn);

		TextView bottom_text = new TextView(getActivity());//注意書き
		bottom_text.setTextSize(12.0f* activity.getZoomScale());
		bottom_text.setTextColor(Color.rgb(42, 42, 42));
		bottom_text.setGravity(Gravity.LEFT);
		bottom_text.setLineSpacing(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, spacingExtra, getResources()
						.getDisplayMetrics()), 1.0f);
		// Side padding is 30 times baseScale, for example 60 px at baseScale 2.0.
		int pad = (int)(30.0*baseScale);
		bottom_text.setPadding(pad, 0, pad, 0);
		bottom_text.setText(resources.getString(R.string.introduce_expline_bot));

		// The note takes the Facebook icon's height and sits at 980 times baseScale, below the
		// last button.
		FrameLayout.LayoutParams bottom_text_params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, introduce_sns_facebook.getHeight());
		bottom_text_params.gravity =Gravity.TOP;
		bottom_text_params.topMargin =(int)(980.0*baseScale);
		bottom_text.setLayoutParams(bottom_text_params);


		// A touch on the outer page lets scrollIntro's parent intercept again, undoing the
		// requests made by the inner listeners so that the page can scroll.
		stanpSc.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				scrollIntro.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		// A touch inside the box asks its parent not to intercept, so the box scrolls on its own.
		scrollIntro.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// Added after the listeners are set, as the last child of the frame.
		introduce_frame.addView(bottom_text);

	}

	/**
	 * Shows a confirmation dialog with the given message; its OK listener only dismisses it.
	 */
	public void showMessageDialog(String message){
		String title = getActivity().getResources().getString(R.string.dialog_confirm_title);
		// アラートダイアログのボタンが押されたときに呼び出されるリスナ。
		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", listener).show();
		// Set after show(), so the dialog closes only through OK and not through back presses or
		// outside taps.
		dialog.setCancelable(false);
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "IntroduceFragment";
		// Cached here for buildIntroduceView and the callbacks; the loading dialog turned on below
		// is turned off by the task posted from run.
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		activity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The view is built on a fresh creation, and also after a state restore when this
		// instance has no rootView yet.
		if (savedInstanceState == null || rootView == null) {
			//mainレイアウト読み込み
			rootView = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_introduce, null);
			//強制的にbitmapを生成
			File bg_wood_file = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"common/bg_wood.png");
			String bg_wood = bg_wood_file.getAbsolutePath();
			// The wood image is decoded from the image directory and wrapped as the root view's
			// background drawable.
			Bitmap bgBit = BitmapLoader.loadBitmap(bg_wood);
			Drawable woodTile = new BitmapDrawable(getResources(),bgBit);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				rootView.setBackgroundDrawable(woodTile);
			} else {
				rootView.setBackground(woodTile);
			}
			// A thread starts only when this call built a new rootView; a reused view is returned
			// as it is, so each built view is filled once.
			Thread thr = new Thread(this);
			thr.start();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Dropping rootView makes a still-pending build return early and forces the next
		// onCreateView to build again.
		if(rootView != null){
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		if (activity != null) {
			activity.clearPendingFlag();
			activity.callCount = 6;
			NavigationFragment fragment = activity.homeFragment;
			if (fragment != null) {
				// A non-negative leftNavigation or rightNavigation chooses a configured icon and
				// action for side 0 (left) or side 1 (right); negative values fall back to left
				// state 0 and right state 2.
				if(leftNavigation >= 0){
					fragment.setSideIcon(leftNavigation, 0);
					fragment.setSideClickAction(leftNavigation, 0);
				}else{
					fragment.setLeftIconState(0);
					fragment.setLeftClickListener(0);
				}
				if(rightNavigation >= 0){
					fragment.setSideIcon(rightNavigation, 1);
					fragment.setSideClickAction(rightNavigation, 1);
				}else{
					fragment.setRightIconState(2);
					fragment.setRightClickListener(2);
				}
			}
			// When a content fragment exists, adds the footer and hides that fragment.
			if (activity.contentFragment != null) {
				activity.addNavigationFooter("FRIENDS,", null);
				activity.setContentFragmentVisible(false);
			}
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_introduce), this.getClass().getName());
		}
	}

	@Override
	public void run() {
		// If the sleep is interrupted, the empty catch swallows it and nothing is posted, so the
		// view is not built and the loading dialog stays on.
		try {
			// The 400 ms wait runs on the worker thread, and the view work is posted to the main
			// looper because views may only be changed on the UI thread.
			Thread.sleep(400);
			Handler handler = new Handler(Looper.getMainLooper());//--- UI スレッドのハンドラ ---//
			handler.post(new Runnable() {
				public void run() {
					buildIntroduceView();
					// Once the view is built, hides the loading dialog and turns navigation on if
					// a home fragment exists.
					activity.setLoadingDialog(false);
					if(activity!=null&&activity.homeFragment!=null){
						activity.setNavigationEnabled(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}
}
