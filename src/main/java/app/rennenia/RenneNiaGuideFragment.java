/*
 * Builds a seven-page app guide screen: a title bar with a close button, a pager of guide images
 * loaded from the app files directory, a dot-style page control, and a skip/start image below
 * them. onCreateView inflates the layout once and starts a thread that waits 500 ms and then
 * builds all views on the main thread through setupViews. setupViews loads the bitmaps, stores the
 * first guide image's height in topOffset, and then calls setupViewPager, setupPageControl,
 * addGuideImage and setupGuideImageClick in that order. The pager listener and the page control
 * callback keep each other's selection in step, and on the last page the skip image is swapped for
 * the start image.
 */
package app.rennenia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.FilePagerAdapter;
import jp.gartador.rakuen.common.method.PageControlView;

import navigation.FavoriteView;
import app.storage.BitmapLoader;

public class RenneNiaGuideFragment extends AbstractCommonFragment implements PageControlView.PageControlListener, Runnable, FavoriteView.FavoriteChangeListener{

	/**
	 * Set in onCreate and again in setupViewPager; every zoom, path and navigation call below goes
	 * through it.
	 */
	RootActivityImpl activity = null;
	/**
	 * Cached inflated layout that survives view recreation and is cleared only in onDestroy, so
	 * onCreateView can hand back the same views.
	 */
	RelativeLayout rootLayout = null;
	DisplayMetrics displayMetrics = null;
	Resources resources = null;

	// ステートリスト画像
	Bitmap startButtonBitmap, skipButtonBitmap;
	private PageControlView pageControl;
	private ImageView guideImageView;

	/**
	 * Receives a one-based page number from the page control and converts it to the pager's
	 * zero-based index, so page 7 selects item 6, the last of the seven guide images. The
	 * skip/start image is swapped here only while activity.isBusyFlag is set: page 7 gets the
	 * start image and any other page gets the skip image.
	 */
	@Override
	public void onControlSelected(int page){
		int tempPage = page - 1;
		viewPager.setCurrentItem(tempPage);
		if(guideImageView != null && activity.isBusyFlag){
			if(page == 7){
				guideImageView.setImageBitmap(startButtonBitmap);
			}else{
				guideImageView.setImageBitmap(skipButtonBitmap);
			}
		}

	}
	
	/**
	 * Number of page-control buttons; it matches the seven guide files added to the adapter, and
	 * the fixed last-page checks (7 and 6) assume this count.
	 */
	private int pageCount = 7;
	private FilePagerAdapter guideAdapter;

	 TextView titleView;

	/**
	 * Height in pixels of the first guide image after zoom scaling, set in setupViews; the page
	 * control and the skip/start image are positioned below this offset, so it must be set before
	 * setupPageControl and addGuideImage run.
	 */
	private int topOffset = 0;

	/**
	 * Adds the skip/start image below the pager; it starts out showing the skip image, so
	 * skipButtonBitmap must already be loaded.
	 */
	private void addGuideImage() {
		float scale = activity.getDensity() * activity.getZoomScale();
		ScrollView s = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guideFrame = s.findViewById(R.id.guide_frame);

		guideImageView = new ImageView(getActivity());
		// 画像の設定
		guideImageView.setImageBitmap(skipButtonBitmap);

		FrameLayout.LayoutParams imagLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imagLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Example: density 2, zoom 1 and topOffset 600 give 600 + 122 = 722 px, which is 41 scaled
		// units below the page control placed at 600 + 40 = 640.
		imagLayoutParams.topMargin = (int) (topOffset + (scale * 61));
		guideImageView.setLayoutParams(imagLayoutParams);

		guideFrame.addView(guideImageView);
	}

	private ViewPager viewPager = null;
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {	
			if(pageControl != null) {
				pageControl.setSelectedControl(viewPager.getCurrentItem());				
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state){
			// State 0 is ViewPager.SCROLL_STATE_IDLE, so the image and page control update only
			// once a swipe has settled; item 6 is the zero-based index of the seventh, last page.
			// guideImageView and pageControl are used here without null checks, so this assumes
			// setupViews has already created both.
			if (state == 0) {
				// 一番最後のページ
				if(viewPager.getCurrentItem()==6){
					guideImageView.setImageBitmap(startButtonBitmap);
				} else {
					guideImageView.setImageBitmap(skipButtonBitmap);
				}
				pageControl.setSelectedControl(viewPager.getCurrentItem());
			}
		}
	};
	
	/**
	 * Finds the pager in the guide frame, sizes it from the activity's scale values, and fills a
	 * new adapter with the seven guide image paths; the order of the addFile calls fixes the page
	 * order, so appguide_1 is item 0.
	 */
	private void setupViewPager(){
		activity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		ScrollView s = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guideFrame = s.findViewById(R.id.guide_frame);
		//ViewPager設定
		viewPager = guideFrame.findViewById(R.id.viewPager);
		FrameLayout.LayoutParams VPLP = new FrameLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
		viewPager.setLayoutParams(VPLP);
		
		viewPager.addOnPageChangeListener(pageChangeListener);

 		guideAdapter = new FilePagerAdapter(getChildFragmentManager());
			
		guideAdapter.setPageLimit(viewPager.getId());
		// アプリガイド画像
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_1.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_2.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_3.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_4.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_5.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_6.png");
		guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_7.png");

		// サムネイル画像を設定
		viewPager.setAdapter(guideAdapter);
	}

	/**
	 * ページ管理バーの設定
	 */
	private void setupPageControl() {
		float scale = activity.getDensity() * activity.getZoomScale();
		ScrollView s = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guideFrame = s.findViewById(R.id.guide_frame);
		// ページ管理バー
		pageControl = new PageControlView(getActivity());
		// Registers this fragment so taps on the control come back through onControlSelected.
		pageControl.setOnPageControlGuidListener(this);
		int r = 255;
		int g = 102;
		int b = 102;
		// The selected dot is drawn in rgb(255, 102, 102) and the others in rgb(204, 204, 204).
		pageControl.setPageControlSelectedColor(Color.rgb(r, g, b));
		r = 204;
		g = 204;
		b = 204;
		pageControl.setPageControlColor(Color.rgb(r, g, b));
		// One button per page, so pageCount must match the number of guide files.
		for (int index = 0; index < pageCount; index++) {
			pageControl.addButton(10, 5); // Pageのアイコン設定
		}

		FrameLayout.LayoutParams PCLP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		PCLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// Placed 20 scaled units below topOffset, above the skip/start image at 61 units.
		PCLP.topMargin = (int) (topOffset + (scale * 20f));
		pageControl.setLayoutParams(PCLP);
		guideFrame.addView(pageControl);
	}
	
	/**
	 * 画面UIの作成（別スレッドから遅らせて実行）
	 */
	private void setupViews(){
		// Loads the bar background, close icon and skip/start images, scaling each by the zoom
		// factor, and then builds the pager section; the skip and start bitmaps are loaded before
		// addGuideImage so that the new image view has a bitmap to show.
		FrameLayout nav_panel = rootLayout.findViewById(R.id.navi);
		ScrollView s = rootLayout.findViewById(R.id.scrollView1);
		FrameLayout guideFrame = s.findViewById(R.id.guide_frame);

		// Gives one density-independent pixel divided by activity.scaleFactor2. The nav button
		// margins are multiples of this value.
		int margin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				displayMetrics) / activity.scaleFactor2);

		Bitmap nav_background_image = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_bar_bg.png").getAbsolutePath());
		nav_background_image = scaleBitmap(nav_background_image);
		Drawable nav_background = new BitmapDrawable(getResources(),nav_background_image);
		nav_panel.setBackground(nav_background);

		titleView = new TextView(getActivity());
		titleView.setText("アプリの使い方");
		titleView.setTextSize( 12 * activity.getZoomScale());
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setTextColor(Color.rgb(255,255,255));

		FrameLayout.LayoutParams nvLp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		nvLp.gravity = Gravity.CENTER;
		titleView.setLayoutParams(nvLp);
 		nav_panel.addView(titleView);

		// 右の閉じるボタン
		Bitmap nav_bitmap_right = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath() + "omiseapp/nav_icon_close.png").getAbsolutePath());
		nav_bitmap_right = scaleBitmap(nav_bitmap_right);
		ImageView nav_button_right = new ImageView(getActivity());
		nav_button_right.setImageBitmap(nav_bitmap_right);
		FrameLayout.LayoutParams navLp_button_right = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		navLp_button_right.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		navLp_button_right.rightMargin = margin * 7;
		nav_button_right.setLayoutParams(navLp_button_right);
		// Closing sends the "page_back" event with this fragment's tag, the same event name the
		// skip/start image sends from setupGuideImageClick.
		nav_button_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.navigateTo(tag,"page_back",null);
			}
		});
		nav_panel.addView(nav_button_right);

		skipButtonBitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/appguide_btn_skip.png").getAbsolutePath());
		skipButtonBitmap = scaleBitmap(skipButtonBitmap);
		startButtonBitmap = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath() + "omiseapp/appguide_btn_start.png").getAbsolutePath());
		startButtonBitmap =scaleBitmap(startButtonBitmap);

		try{
			// The first guide image is decoded only to measure its scaled height for topOffset.
			String scrollViewImageFilepath = activity.getAppFilesPath() + "omiseapp/appguide_1.png";
			Bitmap scrollViewImage = BitmapLoader.loadBitmap(new File(scrollViewImageFilepath).getAbsolutePath());
			if (activity.getZoomScale() != 1.0f){
				float newWidth = scrollViewImage.getWidth() * activity.getZoomScale();
				float newHeight = scrollViewImage.getHeight() * activity.getZoomScale();
				scrollViewImage = CommonMethod.scaleBitmap(scrollViewImage, newWidth, newHeight);
				topOffset = scrollViewImage.getHeight();
			}
			topOffset = scrollViewImage.getHeight();
			// Order matters: setupViewPager creates the pager that the page control drives, and
			// setupGuideImageClick needs the view that addGuideImage creates.
			setupViewPager();
			setupPageControl();
			addGuideImage();
			setupGuideImageClick();
		}catch(Exception e){
		}
	}

	/**
	 * 画像のスケール調整
	 */
	private Bitmap scaleBitmap(Bitmap src) {
		// Returns src itself at zoom 1.0; otherwise returns the result of CommonMethod.scaleBitmap
		// at the zoom-scaled size, so a 100x40 bitmap at zoom 1.5 is requested at 150x60.
		Bitmap result;
		if (activity.getZoomScale() != 1.0f) {
			float newWidth = src.getWidth() * activity.getZoomScale();
			float newHeight = src.getHeight() * activity.getZoomScale();
			result = CommonMethod.scaleBitmap(src, newWidth, newHeight);
		} else {
			result = src;
		}
		return result;
	}

	/**
	 * Tapping the skip or start image leaves the guide with the "page_back" event, whichever page
	 * is showing.
	 */
	private void setupGuideImageClick() {

		guideImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.navigateTo(tag, "page_back", null);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The tag is set here because the click handlers and the log call pass it to navigateTo
		// and SentryLogcatAdapter.
		tag = "RenneNiaGuideFragment";
		activity = (RootActivityImpl) getActivity();
		displayMetrics = getResources().getDisplayMetrics();
	}
	
	@Override
	public void onFavoriteChanged(Bundle savedInstanceState) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		// Returns no view when there is no container. A cached layout is first detached from its
		// previous parent, because Android rejects adding a view that already has a parent.
		if(container == null) return null;
		if(rootLayout != null){
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if(parent != null){
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}
		
		// Without a cached layout, the layout is inflated and the setup started, also after a
		// restore.
		if(rootLayout == null){
			// Inflated with no parent, so the root element's layout attributes are not resolved
			// against the container.
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_omise_search_guide, null);
			rootLayout.setBackgroundColor(Color.WHITE);	
			
			// 別スレッドで初期処理を行う
			new Thread(this).start();
		}
		return rootLayout;
	}

	// 少し待ってからメインスレッドで画面を作成する
	@Override
	public void run() {
		try {
			// The delay runs on the background thread; the views must be built on the main thread,
			// so the work is posted to the main looper.
			Thread.sleep(500);
			
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// rootLayout is null if onDestroy ran during the wait; in that case setup is
					// skipped, but the loading dialog is still hidden.
					if(rootLayout != null){
						setupViews();
						// setupViews already adds a page control when its setup succeeds, so one
						// is added here only when none exists yet.
						if(pageControl == null){
							setupPageControl();
						}
					}
					activity.setLoadingDialog(false);
				}
			});
		} catch (InterruptedException e) {
			// When interrupted nothing is posted, so neither the views nor the loading dialog
			// change.
			SentryLogcatAdapter.e(tag,"InterruptedException occurred:",e);
		}
	}
	
	@Override
	public void onDestroy(){
		if(rootLayout != null){
			// Dropping the cache makes the next onCreateView inflate a new layout and restart the
			// delayed setup.
			rootLayout = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(activity != null){
			activity.clearPendingFlag();
			activity.callCount = 0;
			if(activity.homeFragment != null){
				activity.homeFragment.setLeftIconState(3);
				activity.homeFragment.setLeftClickListener(3);
				activity.homeFragment.setRightIconState(4);
				activity.homeFragment.setRightClickListener(4);
			}

			if(activity.contentFragment != null){
				activity.setContentFragmentVisible(false);
			}
		}
		// アダプターが空のときだけ画像を登録し直す
		if(guideAdapter != null && guideAdapter.getCount() == 0){
			guideAdapter.destroyAllItems(viewPager);
			// アプリガイド画像
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_1.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_2.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_3.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_4.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_5.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_6.png");
			guideAdapter.addFile(activity.getAppFilesPath() + "omiseapp/appguide_7.png");

			guideAdapter.notifyDataSetChanged();
		}
	}

}
