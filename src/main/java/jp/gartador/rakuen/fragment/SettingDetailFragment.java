/*
 * Shows one or two how-to images on a plain background, chosen by the SETTING_ID argument that
 * onCreate reads into settingId. onCreateView inflates the layout, caches the activity and
 * resources, and only then calls addHowtoImages, which depends on those fields. A settingId of 0
 * shows the reserve image, and any other value shows the timeline image; a value of 1 also stacks
 * a second timeline image below it. onResume sets fixed navigation icons and turns navigation on,
 * and onDestroy drops the view so that the next onCreateView rebuilds it.
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

public class SettingDetailFragment extends AbstractCommonFragment {

	RootActivityImpl activity;
	Resources resources;
	RelativeLayout rootView;

	/**
	 * Filled from the arguments in onCreate; it stays 0 only if that read yields 0.
	 */
	int settingId = 0;

	/**
	 * View要素のセットアップ
	 */
	private void addHowtoImages(){
		ScrollView detailSc = (ScrollView)rootView.findViewById(R.id.scrollView1);
		final FrameLayout setting_detail_frame = (FrameLayout)detailSc.findViewById(R.id.setting_detail_frame);//最大スクロールのフレーム

		// 0 picks the reserve image, and every other value reuses timelineFile.
		File howtoFile = null;
		File timelineFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"setting/howto_timeline.png");
		if(settingId == 0){
			howtoFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"setting/howto_reserve.png");
		}else{
			howtoFile = timelineFile;
		}

		String profile_disk = howtoFile.getAbsolutePath();
		Bitmap howto_image = BitmapLoader.loadBitmap(profile_disk);
		// Scaled only when the zoom is not exactly 1.0; an 800x1200 image at zoom 1.5 becomes
		// 1200x1800.
		if (activity.getZoomScale() != 1.0f) {
			howto_image = CommonMethod.scaleBitmap(
					howto_image,
					(howto_image.getWidth() * activity.getZoomScale()),
					(howto_image.getHeight() * activity.getZoomScale()));
		}
		ImageView howtoView = new ImageView(this.getActivity());
		howtoView.setImageBitmap(howto_image);
		// CENTER_INSIDE keeps the image's aspect ratio, shrinking it only when the view is
		// smaller.
		howtoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		FrameLayout.LayoutParams howto_Params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		howtoView.setLayoutParams(howto_Params);
		setting_detail_frame.addView(howtoView);

		// The first image's scaled height becomes the second image's top margin, so a first image
		// 1200 px tall puts the second at 1200 px within the frame.
		int topMargin =howto_image.getHeight();

		// Only 1 adds the second image; a value such as 2 shows the timeline image alone.
		if(settingId==1){
			File timelineFile2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"setting/howto_timeline2.png");
			String profile_disk2 = timelineFile2.getAbsolutePath();
			Bitmap howto_image2 = BitmapLoader.loadBitmap(profile_disk2);
			if (activity.getZoomScale() != 1.0f) {
				howto_image2 = CommonMethod.scaleBitmap(
						howto_image2,
						(howto_image2.getWidth() * activity.getZoomScale()),
						(howto_image2.getHeight() * activity.getZoomScale()));
			}

			ImageView howtoView2 = new ImageView(this.getActivity());
			howtoView2.setImageBitmap(howto_image2);
			FrameLayout.LayoutParams howto_Params2 = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			howto_Params2.topMargin =topMargin;
			howtoView2.setLayoutParams(howto_Params2);
			setting_detail_frame.addView(howtoView2);
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "SettingDetailFragment";
		// Requires arguments to be set; Bundle.getInt returns 0 when SETTING_ID is absent, which
		// selects the reserve image.
		settingId = getArguments().getInt("SETTING_ID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// A restored instance with no view builds it again, as a fresh one does.
		if (savedInstanceState == null || rootView == null) {
			//mainレイアウト読み込み
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
					R.layout.fragment_setting_detail, null);

			rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
			// The activity is cached here rather than in onCreate, and must be set before
			// addHowtoImages reads it.
			activity = (RootActivityImpl) getActivity();
			activity.clearPendingFlag();
			resources = getActivity().getResources();
			addHowtoImages();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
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
			NavigationFragment fragment = activity.homeFragment;
			if (fragment != null) {
				// Fixed navigation states: 1 on the left and 2 on the right, set on every resume.
				fragment.setLeftIconState(1);
				fragment.setLeftClickListener(1);
				fragment.setRightIconState(2);
				fragment.setRightClickListener(2);
			}
			if (activity != null && activity.homeFragment != null) {
				activity.setNavigationEnabled(true);
			}
			//カレント表示用のフラグメントを非表示
			if (activity.contentFragment != null) {
				activity.setContentFragmentVisible(false);
			}
		}
	}
}
