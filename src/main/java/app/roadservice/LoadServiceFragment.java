/*
 * Builds the road-service screen in code once the fragment's view exists. onCreate shows the
 * loading dialog, and onCreateView inflates a root layout (or reuses the cached one) and starts a
 * thread that runs this class's run. run waits 400 ms, then posts to the main looper, where
 * buildLoadServiceView fills the scroll frame and the loading dialog is hidden. The accident and
 * trouble buttons store a road-service type in AppSettings before navigating, and the apply button
 * opens a web URL. Sizes come from rootActivity's scale, scale factor and zoom scale, while
 * isMybikeLogin and isUmedia choose colors, texts and which views are added.
 */
package app.roadservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Runnable gives the delayed build path started from onCreateView; the ImageCallback method
 * onImageLoaded has an empty body.
 */
public class LoadServiceFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback{

	/**
	 * Cached inflated root, kept across onCreateView calls and set back to null in onDestroy so
	 * the next onCreateView inflates again.
	 */
	RelativeLayout rootView;
	RootActivityImpl rootActivity;
	Resources resources;

	/**
	 * Must run on the main thread after rootView is inflated. Each call appends new views to
	 * loadService_frame: the bar image, the white service panel, then the contents panel, stacked
	 * in that order by the vertical LinearLayout.
	 */
	private void buildLoadServiceView(){

		// Despite its name this is a multiplier, not a height: density times zoom scale, used only
		// for the title's 18-unit top margin; density 2.0 and zoom 1.5 give 3.0, so the margin is
		// 54 px.
		float screenHeight = rootActivity.getDensity()*rootActivity.getZoomScale();

		ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView1);
		LinearLayout loadServiceFrame = (LinearLayout)scrollView.findViewById(R.id.loadService_frame);
		// Match-parent width with wrap-content height lets the frame grow with its children so the
		// ScrollView can scroll it.
		loadServiceFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		//BAR
		Bitmap bar = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/roadservice_bar.png").getAbsolutePath());
		// Scaling happens only when zoom differs from 1.0, multiplying both sides; a 300x40 bitmap
		// with zoom 1.5 becomes 450x60.
		if ( rootActivity.getZoomScale()!=1.0f ) {
			bar = CommonMethod.scaleBitmap(
					bar
					, bar.getWidth() * rootActivity.getZoomScale()
					, bar.getHeight() * rootActivity.getZoomScale()
			);
		}
		ImageView barImg = new ImageView(getActivity());
		barImg.setImageBitmap(bar);
		// Width is getScale (used as the content width in pixels) while height is the scaled
		// bitmap height, so the bar spans the content width and is centered horizontally.
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams((int)rootActivity.getScale(), bar.getHeight());
		barParams.gravity = Gravity.CENTER_HORIZONTAL;
		barImg.setLayoutParams(barParams);
		loadServiceFrame.addView(barImg);

		//緊急ロードサービス
		FrameLayout loadServiceLayout = new FrameLayout(getActivity());
		loadServiceLayout.setBackgroundColor(Color.WHITE);
		FrameLayout.LayoutParams tmpParams;
		if ( rootActivity.getScale()==480f ) {
			tmpParams = new FrameLayout.LayoutParams((int)rootActivity.getScale()
					, (int)(rootActivity.getScaleFactor()*0.61));
		} else if ( rootActivity.getScale()==768f ) {
			tmpParams = new FrameLayout.LayoutParams((int)rootActivity.getScale()
					, (int)(rootActivity.getScaleFactor()*0.62));
		}
		// The panel ends up getScale wide and 0.58 times getScaleFactor tall; a scale factor of
		// 1000 gives a 580 px panel.
		tmpParams = new FrameLayout.LayoutParams((int)rootActivity.getScale()
				, (int)(rootActivity.getScaleFactor()*0.58));
		loadServiceLayout.setLayoutParams(tmpParams);

		TextView loadServiceTitle = new TextView(getActivity());
		loadServiceTitle.setText(R.string.title_load_service);
		// Title text is black when isMybikeLogin is set and blue rgb(0, 90, 177) otherwise.
		if(rootActivity.isMybikeLogin) {
			loadServiceTitle.setTextColor(Color.rgb(0, 0, 0));
		} else {
			loadServiceTitle.setTextColor(Color.rgb(0, 90, 177));
		}
		// Text sizes use dip, so they follow screen density, while positions follow getScale
		// fractions.
		loadServiceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		FrameLayout.LayoutParams loadServiceTitleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceTitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceTitleParams.topMargin = (int)(18*screenHeight);
		loadServiceTitle.setLayoutParams(loadServiceTitleParams);
		loadServiceLayout.addView(loadServiceTitle);

		// Children of a FrameLayout overlap, so every text and button in this panel is placed only
		// by its gravity and top margin.
		TextView loadServiceMess1 = new TextView(getActivity());
		loadServiceMess1.setText(R.string.mess_load_service_1);
        loadServiceMess1.setTextColor(Color.rgb(59, 58, 56));
		loadServiceMess1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		FrameLayout.LayoutParams loadServiceMess1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceMess1Params.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are fractions of getScale so the layout scales with width; with getScale 640 the
        // first message sits 69 px down and the second 104 px down.
        loadServiceMess1Params.topMargin = (int)(rootActivity.getScale()*0.108);
		loadServiceMess1.setLayoutParams(loadServiceMess1Params);
		loadServiceLayout.addView(loadServiceMess1);

		TextView loadServiceMess2 = new TextView(getActivity());
		loadServiceMess2.setText(R.string.mess_load_service_2);
        loadServiceMess2.setTextColor(Color.rgb(59, 58, 56));
		loadServiceMess2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		FrameLayout.LayoutParams loadServiceMess2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceMess2Params.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceMess2Params.topMargin = (int)(rootActivity.getScale()*0.163);
		loadServiceMess2.setLayoutParams(loadServiceMess2Params);
		loadServiceLayout.addView(loadServiceMess2);

		//事故
		Bitmap accidentBtn = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/roadservice_btn_left.png").getAbsolutePath());
		if ( rootActivity.getZoomScale()!=1.0f ) {
			accidentBtn = CommonMethod.scaleBitmap(
					accidentBtn
					, accidentBtn.getWidth() * rootActivity.getZoomScale()
					, accidentBtn.getHeight() * rootActivity.getZoomScale()
			);
		}
		ImageView accidentBtnImg = new ImageView(getActivity());
		accidentBtnImg.setImageBitmap(accidentBtn);
		FrameLayout.LayoutParams accidentBtnParams = new FrameLayout.LayoutParams(accidentBtn.getWidth()
				, accidentBtn.getHeight());
        // The accident button sits a quarter of getScale down and 5.5% of it in from the left
        // edge.
        accidentBtnParams.topMargin = (int)((rootActivity.getScale()*0.25));
        accidentBtnParams.leftMargin = (int)((rootActivity.getScale()*0.055));
		accidentBtnImg.setLayoutParams(accidentBtnParams);
		accidentBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//移動フラグ設定
                AppSettings.getInstance(getContext()).setRoadServiceType("事故");
				rootActivity.navigateTo(tag, "move_road_service", null);
			}
		});
		loadServiceLayout.addView(accidentBtnImg);

		//故障
		Bitmap troubleBtn = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/roadservice_btn_right.png").getAbsolutePath());
		if ( rootActivity.getZoomScale()!=1.0f ) {
			troubleBtn = CommonMethod.scaleBitmap(
					troubleBtn
					, troubleBtn.getWidth() * rootActivity.getZoomScale()
					, troubleBtn.getHeight() * rootActivity.getZoomScale()
			);
		}
		ImageView troubleBtnImg = new ImageView(getActivity());
		troubleBtnImg.setImageBitmap(troubleBtn);
		FrameLayout.LayoutParams troubleBtnParams = new FrameLayout.LayoutParams(troubleBtn.getWidth()
				, troubleBtn.getHeight());
        troubleBtnParams.topMargin = (int)((rootActivity.getScale()*0.25));
        // Mirrors the accident button from the right: getScale minus (5.5% margin plus width).
        // With getScale 640 and a 250 px bitmap, 640 - (35.2 + 250) = 354.8, truncated to 354,
        // leaving about 35 px on the right.
        troubleBtnParams.leftMargin = (int)(rootActivity.getScale()-((rootActivity.getScale()*0.055)+((int)troubleBtn.getWidth())));
		troubleBtnImg.setLayoutParams(troubleBtnParams);
		troubleBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//移動フラグ設定
                AppSettings.getInstance(getContext()).setRoadServiceType("故障");
				rootActivity.navigateTo(tag, "move_road_service", null);
			}
		});
		loadServiceLayout.addView(troubleBtnImg);

		Bitmap loadServiceCaution = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/roadservice_input_caution.png").getAbsolutePath());
		if ( rootActivity.getZoomScale()!=1.0f ) {
			loadServiceCaution = CommonMethod.scaleBitmap(
                    loadServiceCaution
					, loadServiceCaution.getWidth() * rootActivity.getZoomScale()
					, loadServiceCaution.getHeight() * rootActivity.getZoomScale()
			);
		}
		ImageView loadServiceCautionImg = new ImageView(getActivity());
		loadServiceCautionImg.setImageBitmap(loadServiceCaution);
		FrameLayout.LayoutParams loadServiceCautionParams = new FrameLayout.LayoutParams(loadServiceCaution.getWidth()
				, loadServiceCaution.getHeight());
		loadServiceCautionParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The caution image is placed 81% of getScale below the panel top, under the two buttons.
        loadServiceCautionParams.topMargin = (int)(rootActivity.getScale()*0.81);
		loadServiceCautionImg.setLayoutParams(loadServiceCautionParams);
		loadServiceLayout.addView(loadServiceCautionImg);

		//フレームに追加
		loadServiceFrame.addView(loadServiceLayout);

		// Second panel: getScale wide and wrap-content tall, so its height comes from the lowest
		// child plus that child's margins.
		FrameLayout loadServiceContentsLayout = new FrameLayout(getActivity());
		FrameLayout.LayoutParams setLSLayout = new FrameLayout.LayoutParams((int)rootActivity.getScale()
				, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceContentsLayout.setLayoutParams(setLSLayout);

		TextView loadServiceContents1 = new TextView(getActivity());
		// isUmedia is tested first, so it wins over isMybikeLogin when both are set.
		if(rootActivity.isUmedia){
			loadServiceContents1.setText(R.string.content_load_service_umedia);
		} else if (rootActivity.isMybikeLogin) {
			loadServiceContents1.setText(R.string.suzuki_world_content_load_service_1);
		} else {
			loadServiceContents1.setText(R.string.content_load_service_1);
		}
		loadServiceContents1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		loadServiceContents1.setTextColor(Color.rgb(59,58,56));
		FrameLayout.LayoutParams loadServiceContents1Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceContents1Params.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceContents1Params.topMargin = (int)((rootActivity.getScale())*0.03);
		loadServiceContents1.setLayoutParams(loadServiceContents1Params);
		loadServiceContentsLayout.addView(loadServiceContents1);

		TextView loadServiceContents2 = new TextView(getActivity());
		if(rootActivity.isMybikeLogin) {
			loadServiceContents2.setText(R.string.suzuki_world_content_load_service_2);
		} else {
			loadServiceContents2.setText(R.string.content_load_service_2);
		}
		loadServiceContents2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		loadServiceContents2.setTextColor(Color.rgb(59, 58, 56));
		FrameLayout.LayoutParams loadServiceContents2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadServiceContents2Params.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceContents2Params.topMargin = (int)((rootActivity.getScale())*0.08);
		loadServiceContents2.setLayoutParams(loadServiceContents2Params);
		loadServiceContentsLayout.addView(loadServiceContents2);

		Bitmap loadServiceBtn = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/roadservice_btn_apply.png").getAbsolutePath());
		if ( rootActivity.getZoomScale()!=1.0f ) {
			loadServiceBtn = CommonMethod.scaleBitmap(
                    loadServiceBtn
					, loadServiceBtn.getWidth() * rootActivity.getZoomScale()
					, loadServiceBtn.getHeight() * rootActivity.getZoomScale()
			);
		}
		ImageView loadServiceBtnImg = new ImageView(getActivity());
		loadServiceBtnImg.setImageBitmap(loadServiceBtn);
		FrameLayout.LayoutParams loadServiceBtnParams = new FrameLayout.LayoutParams(loadServiceBtn.getWidth()
				, loadServiceBtn.getHeight());
		loadServiceBtnParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadServiceBtnParams.topMargin = (int)((rootActivity.getScale())*0.15);
		loadServiceBtnImg.setLayoutParams(loadServiceBtnParams);
		// The URL is chosen by isUmedia and passed under "MOVE_URL"; this click goes through the
		// superclass callback, while the two service buttons use rootActivity.navigateTo.
		loadServiceBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle arguments = new Bundle();
				String url;
				if(rootActivity.isUmedia){
					url = resources.getString(R.string.umedia_service_support);
				} else {
					url = resources.getString(R.string.zuttoride_link_order_url);
				}
				arguments.putString("MOVE_URL", url);
				callback.navigateTo(tag, "move_web", arguments);
			}
		});
		// The apply button and the third and fourth texts are built in every case but added only
		// when isMybikeLogin is false.
		if(!rootActivity.isMybikeLogin) {
			loadServiceContentsLayout.addView(loadServiceBtnImg);
		}

		TextView loadServiceContents3 = new TextView(getActivity());
		FrameLayout.LayoutParams loadServiceContents3Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        loadServiceContents3Params.topMargin = (int)((rootActivity.getScale())*0.28);
		loadServiceContents3Params.gravity = Gravity.CENTER_HORIZONTAL;
		loadServiceContents3.setLayoutParams(loadServiceContents3Params);
		loadServiceContents3.setText(R.string.content_load_service_3);
		loadServiceContents3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		loadServiceContents3.setTextColor(Color.rgb(59,58,56));
		if(!rootActivity.isMybikeLogin) {
			loadServiceContentsLayout.addView(loadServiceContents3);
		}

		TextView loadServiceContents4 = new TextView(getActivity());
		FrameLayout.LayoutParams loadServiceContents4Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        loadServiceContents4Params.topMargin = (int)((rootActivity.getScale())*0.33);
        // The bottom margin pads the wrap-content panel below its lowest text; with getScale 640
        // the text starts 211 px down with 128 px added beneath it.
        loadServiceContents4Params.bottomMargin = (int)((rootActivity.getScale())*0.2);
		loadServiceContents4Params.gravity = Gravity.CENTER_HORIZONTAL;
		loadServiceContents4.setLayoutParams(loadServiceContents4Params);
		loadServiceContents4.setText(R.string.content_load_service_4);
		loadServiceContents4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		loadServiceContents4.setTextColor(Color.rgb(59,58,56));
		if(!rootActivity.isMybikeLogin) {
			loadServiceContentsLayout.addView(loadServiceContents4);
		}

		// Added last, so the contents panel sits below the white service panel.
		loadServiceFrame.addView(loadServiceContentsLayout);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tag is used as the source in navigateTo calls and in the error log in run.
		tag = "LoadServiceFragment";
		rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();

		//ダイアログ表示
		rootActivity.setLoadingDialog(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		//作成済みの場合はそのViewを返却
		if(rootView != null) {
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		// The view is built whenever none is cached, also when there is saved state.
		if(null == rootView) {
			//フラグメント作成処理：xmlからview作成
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_loadservice, null);
			rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));

			//フラグメント構築
			new Thread(this).start();
		}

		return rootView;
	}

	@Override
	public void onDestroy(){
		// Removing children and dropping the reference makes a late posted task skip the build and
		// forces a fresh inflate next time.
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(rootActivity != null) {

            rootActivity.clearPendingFlag();

			rootActivity.callCount = 2;
			if (rootActivity.homeFragment != null) {
				// leftNavigation and rightNavigation come from the superclass; a value of 0 or
				// more selects the side icon and action for side 0 (left) or 1 (right), otherwise
				// fixed states 0 and 2 are used.
				if (leftNavigation >= 0) {
					rootActivity.homeFragment.setSideIcon(leftNavigation, 0);
					rootActivity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					//ボタンアイコン設定
					rootActivity.homeFragment.setLeftIconState(0);
					//ナビゲーション側面アイコンタップ
					rootActivity.homeFragment.setLeftClickListener(0);
				}
				if(rightNavigation >= 0) {
					rootActivity.homeFragment.setSideIcon(rightNavigation, 1);
					rootActivity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					rootActivity.homeFragment.setRightIconState(2);
					rootActivity.homeFragment.setRightClickListener(2);
				}
			}

			if (rootActivity.contentFragment != null) {
				//ナビゲーションフッターにフラグを送信
				String footerFlag = "POINT,";
				// The footer flag string "POINT," is sent to the activity, and the content
				// fragment is made visible.
				rootActivity.addNavigationFooter(footerFlag, null);
				rootActivity.setContentFragmentVisible(true);
			}

			//ナビゲーション表示
			if (rootActivity != null && rootActivity.homeFragment != null) {
				rootActivity.setNavigationVisible(true);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void run() {

		try {
			// The wait runs on the worker thread so the loading dialog can appear first. If the
			// sleep is interrupted, the exception is logged and nothing is posted, so neither the
			// build nor the dialog hide happens.
			Thread.sleep(400);

			//メインスレッドで実行させる
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// If onDestroy ran during the delay, rootView is null and the build is
					// skipped, but the loading dialog is still hidden.
					if (rootView != null) {
						buildLoadServiceView();
					}

					//ダイアログ非表示（ローディング）
					rootActivity.setLoadingDialog(false);

					// Navigation is shown here only while rootActivity.dataReady is false.
					if( rootActivity != null && rootActivity.homeFragment != null && !rootActivity.dataReady ){
						//ナビゲーション表示
						rootActivity.setNavigationVisible(true);
					}
				}
			});

		}catch(Exception e){
			SentryLogcatAdapter.e(tag, "Exception occurred:", e);
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {
	}
}
