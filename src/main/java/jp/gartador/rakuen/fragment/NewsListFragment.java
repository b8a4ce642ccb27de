/*
 * Shows the categories held in RootActivityImpl.dataStoreQ as a paged table of ten rows, with
 * previous and next arrows and a range label in a footer. onCreateView inflates the layout once
 * and starts a background thread. That thread's run checks the data store, waits 400 ms and then
 * builds the controls on the main thread. Each page change clears the table, builds one
 * CategoryRow per visible index and refreshes the label and arrows through updatePageControls;
 * both steps read pageIndex and the data store's category count. Every row fetches its own
 * thumbnail, scales it on a worker thread and posts it back to the main looper. Tapping a row
 * navigates to "move_menu" with the row's index and name.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Implements Runnable so the fragment itself is the body of the startup thread started in
 * onCreateView.
 */
public class NewsListFragment extends AbstractCommonFragment implements Runnable {

	RelativeLayout rootLayout;
	RootActivityImpl activity;
	FrameLayout newsFrame;
	Resources resources;
	private final int defaultPage = -1;
	private final int defaultCategory = -1;
	/**
	 * Set in onPause and cleared in onStart; onImageLoaded checks it, so thumbnails delivered
	 * while the fragment is paused are discarded.
	 */
	boolean paused = false;
	int pageIndex = 0;			//０オリジンで管理（表示時は＋１）
	/**
	 * Index of the last tapped row within the data store's lists, sent as CATEGORY_ID when
	 * navigating.
	 */
	int selectedCategoryId = 0;

	ImageButton prevButton, nextButton;
	TextView pageInfo;
	TableLayout pageTable;

	/**
	 * On page 0 the index stays put, but the table and controls are still rebuilt.
	 */
	private void goToPreviousPage() {
		if (pageIndex > 0) pageIndex--;
		populateTable();
		updatePageControls();
	}
	private void resetPage() {
		pageIndex = 0;
		populateTable();
		updatePageControls();
	}

	/**
	 * One row per category: buildRow fills this row and returns it, and the row is both its
	 * loader's callback and the worker that scales the loaded thumbnail.
	 */
	public class CategoryRow extends TableRow implements PalletImageLoader.ImageCallback, Runnable {
		ImageView imageView;
		Bitmap thumbnail;
		PalletImageLoader imageLoader;

		public CategoryRow(Context context) {
			super(context);
			// Each row owns a loader with itself as the callback, so a thumbnail comes back to the
			// row that requested it.
			imageLoader = new PalletImageLoader(getActivity());
			imageLoader.setCallback(this);
		}

		private TableRow buildRow(final int index)
		{
			final int imageSize = 48;
			// 48 / 4.8 gives 10 dp, converted to pixels for this display; at density 3 that is 30
			// px.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize / 4.8f, getActivity().getResources().getDisplayMetrics());

			imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The thumbnail side is 17% of the activity's scale value; 1080 gives 183 px. Both the
			// placeholder and the image slot use this square size.
			int ImageWidth = (int) (activity.getScale() * 0.17);

			//画像のロード
			if(RootActivityImpl.dataStoreQ.getIds().get(index) > 0) {
				// Only a positive id starts a load, and the thumbnail arrives later through
				// onImageLoaded. The target is "id=<id>" unless the use_image_v2023_api string
				// resource is "1", in which case it is the bare id.
				String id = String.valueOf(RootActivityImpl.dataStoreQ.getIds().get(index));
				String target = "id=" + id;
				String trueImageV2023Val = "1";			//2023新画像判別値

				if (activity.getString(R.string.use_image_v2023_api).equals(trueImageV2023Val)) {
					target = id;
				}
				imageLoader.loadImage(getActivity(), target, id);
			}
			else{
				// Without a positive id a placeholder from the local image directory is shown. It
				// is scaled to the square thumbnail size only when the zoom scale is not 1.
				String strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png";
				Bitmap imgTmp = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
				if(activity.getZoomScale() != 1.0f){
					imgTmp = CommonMethod.scaleBitmap(imgTmp, ImageWidth, ImageWidth);
				}
				imageView.setImageBitmap( imgTmp );
			}

			LinearLayout titleLayout = buildTitleLayout(index);

			// Square thumbnail slot with the full padding on the outer sides and half of it next
			// to the title.
			LayoutParams lp = new LayoutParams(ImageWidth, ImageWidth);
			lp.setMargins(padding, padding, padding/2, padding);
			addView(imageView, lp);

			// The title column is 67% of the scale value wide, leaving room for the thumbnail and
			// the arrow.
			lp = new LayoutParams((int) (activity.getScale() * 0.67), LayoutParams.WRAP_CONTENT);
			lp.setMargins(padding/2, padding/2, 0, padding/2);
			addView(titleLayout, lp);

			String strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next.png";
			Bitmap nextArrowBack = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
			if(activity.getZoomScale() != 1.0f){
				// The arrow is resized by the zoom factor, and its resulting bitmap size becomes
				// its layout size below.
				nextArrowBack = CommonMethod.scaleBitmap(nextArrowBack, nextArrowBack.getWidth() * activity.getZoomScale(),nextArrowBack.getHeight() * activity.getZoomScale());
			}
			ImageView arrowImage = new ImageView(getActivity());
			arrowImage.setImageBitmap(nextArrowBack);
			lp = new LayoutParams(nextArrowBack.getWidth(), nextArrowBack.getHeight());
			lp.rightMargin = (int)(activity.getScale() * 0.01);
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			addView(arrowImage, lp);

			setBackground(getResources().getDrawable(R.drawable.bg_category_row));

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle params = new Bundle();
					params.putString("CATEGORY", getString(R.string.ga_menu));
					params.putString("ACTION", getString(R.string.ga_menu_category_act));
					params.putString("LABEL", getString(R.string.ga_menu_category));
					AnalyticsLogger.logEvent(activity.getAnalytics(), getString(R.string.ga_menu), params);

					// Stored before the bundle is built; the category name is looked up with the
					// same index.
					selectedCategoryId = index;

					Bundle bundle = new Bundle();
					bundle.putInt("CATEGORY_ID", selectedCategoryId);
					bundle.putString("CATEGORY_NAME", RootActivityImpl.dataStoreQ.getName(selectedCategoryId));

					// tag is the value set in onCreate and names this screen as the navigation
					// source.
					callback.navigateTo(tag, "move_menu", bundle);
				}
			});

			// Returns the row itself, so the caller adds this CategoryRow to the table directly.
			return this;
		}


		private LinearLayout buildTitleLayout(final int index) {

			String name = RootActivityImpl.dataStoreQ.getName(index);
			// Density times zoom, used here only to size the title's top margin.
			float textSize = activity.getDensity() * activity.getZoomScale();
			//-- 縦にテキストを格納するレイアウト
			LinearLayout columnLayout = new LinearLayout(getActivity());
			columnLayout.setOrientation(LinearLayout.VERTICAL);

			final TextView titleView = new TextView(getActivity());
			titleView.setTextSize(
					(int) (12 * activity.getZoomScale()));
			titleView.setTypeface(null, Typeface.BOLD);
			titleView.setTextColor(Color.rgb(0x40, 0x40, 0x40));		//#404040

			// The text width is known only after the first layout pass, so ellipsizing to two
			// lines waits for it. The listener removes itself first so it runs just once.
			ViewTreeObserver vto = titleView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.ellipsizeToLines(titleView, 2, TextUtils.TruncateAt.END);
				}
			});

			titleView.setText(name);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// 60 px per unit of density times zoom; at density 2 and zoom 1 this is 120 px.
			lp.topMargin = (int) (60.0f * textSize);
			titleView.setLayoutParams(lp);
			columnLayout.addView(titleView);
			titleView.invalidate();

			return columnLayout;
		}

		@Override
		protected void finalize() throws Throwable {
			try{
				super.finalize();
			}
			finally {
				imageLoader.setCallback(null);
				if (imageView != null) {
					imageView.setBackground(null);
					imageView.setImageBitmap(null);
					imageView = null;
				}
				if (thumbnail != null) {
					thumbnail.recycle();
					thumbnail = null;
				}
			}
		}

		/*-----------------------------------------
			PalletImageLoader.ImageCallback i/f
		-----------------------------------------*/
		@Override
		public void onImageLoaded(Bitmap bitmap, String imageId)
		{
			// "maintenance" is checked before the null check, so the screen switches to
			// maintenance whatever bitmap comes with it.
			if(imageId.equals("maintenance")){
				callback.navigateTo(tag, "maintenance", null);
				return;
			}
			if(bitmap == null)
				return;
			if(paused) return;

			// Scaling runs off the main thread, and run reads the bitmap stored here.
			thumbnail = bitmap;
			Thread thread = new Thread(this);
			thread.start();
		}

		/*-----------------------------------------
			Runnable i/f
		-----------------------------------------*/
		@Override
		public void run()
		{
			try{
				int nImageSize = (int) (activity.getScale() * 0.17);
				// Fits the bitmap in the square while keeping its aspect ratio. A 340x200 image
				// with a 170 px square gets min(0.5, 0.85) = 0.5 and becomes 170x100. A zero scale
				// leaves the bitmap as loaded.
				float scale = Math.min((float)nImageSize / thumbnail.getWidth(), (float)nImageSize / thumbnail.getHeight());
				if(scale != 0)
					thumbnail = CommonMethod.scaleBitmap(thumbnail, thumbnail.getWidth() * scale, thumbnail.getHeight() * scale);
				// View changes belong on the main thread, so the scaled bitmap is posted to the
				// main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if(null == imageView)
							return;
						imageView.setImageBitmap(thumbnail);
					}
				});
			}
			catch(Exception e){}
		}

	}

	private TableLayout.LayoutParams createTableRowParams(
			int width, int height) {
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT);
		return rowParams;
	}

	/**
	 * Builds the page table in the scroll view's frame, then the footer background, previous
	 * button, range label and next button, then refreshes the controls for the first page.
	 */
	private void buildControls() {
		ScrollView sv = rootLayout.findViewById(R.id.scrollView1);
		newsFrame = sv.findViewById(R.id.news_frame);

		float textSize = activity.getDensity() * activity.getZoomScale();

		// These first instances let resetPage below call updatePageControls before the real footer
		// controls exist. They are replaced further down, and updatePageControls runs again at the
		// end for the new ones.
		pageInfo = new TextView(getActivity());
		prevButton = new ImageButton(getActivity());
		nextButton = new ImageButton(getActivity());

		String strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_footer_bg.png";
		// The footer background is loaded first because its scaled height becomes the table's
		// bottom margin.
		Bitmap menuControllBack = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());

		if (activity.getZoomScale() != 1.0f) {
			menuControllBack = CommonMethod.scaleBitmap(menuControllBack, menuControllBack.getWidth() * activity.getZoomScale(), menuControllBack.getHeight() * activity.getZoomScale());
		}

		//テーブルにスクロールを掛ける
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.TOP;                            //上の位置に合わせる
		flp.bottomMargin = menuControllBack.getHeight();    //下のフッター部分のマージンを設置する
		pageTable = new TableLayout(getActivity());
		pageTable.setLayoutParams(flp);

		// Fills the table with page 0 before it is attached to the frame.
		resetPage();
		newsFrame.addView(pageTable);

		//フッターの背景を入れる
		ImageView fb = new ImageView(getActivity());
		fb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		fb.setImageBitmap(menuControllBack);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fb.setLayoutParams(rlp);

		// Added to the root layout, not inside the scroll view, so the footer does not scroll with
		// the table.
		rootLayout.addView(fb);

		strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back.png";
		// The same variable is reused for each footer bitmap; this one is the previous arrow.
		menuControllBack = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
		if (activity.getZoomScale() != 1.0f) {
			menuControllBack = CommonMethod.scaleBitmap(menuControllBack, menuControllBack.getWidth() * activity.getZoomScale(), menuControllBack.getHeight() * activity.getZoomScale());
		}
		prevButton = new ImageButton(getActivity());
		prevButton.setBackground(null);
		prevButton.setImageBitmap(menuControllBack);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPreviousPage();
			}
		});

		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		prevButton.setLayoutParams(rlp);
		rootLayout.addView(prevButton);

		pageInfo = new TextView(getActivity());
		pageInfo.setBackground(null);
		pageInfo.setTextColor(Color.BLACK);
		pageInfo.setTextSize((int) (15 * activity.getZoomScale()));
		pageInfo.setGravity(Gravity.CENTER);
		// Replaced by the range label when updatePageControls runs at the end of this method.
		pageInfo.setText("text");
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the label 30 px per unit of density times zoom above the bottom; at density 2 and
		// zoom 1 that is 60 px.
		rlp.setMargins(0, 0, 0, (int) (30 * textSize));
		pageInfo.setLayoutParams(rlp);
		rootLayout.addView(pageInfo);

		// The next arrow starts with its disabled image, and updatePageControls then sets its
		// final image and enabled state.
		strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next_disabled.png";
		menuControllBack = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
		if (activity.getZoomScale() != 1.0f) {
			menuControllBack = CommonMethod.scaleBitmap(menuControllBack, menuControllBack.getWidth() * activity.getZoomScale(), menuControllBack.getHeight() * activity.getZoomScale());
		}
		nextButton = new ImageButton(getActivity());
		nextButton.setBackground(null);
		nextButton.setImageBitmap(menuControllBack);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextPage();
			}
		});
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nextButton.setLayoutParams(rlp);
		rootLayout.addView(nextButton);

		updatePageControls();

	}

	/**
	 * Advances only when the next page's first position, pageViewBaseNumber + 10, is within the
	 * list. With 25 categories, page 0 (start 1) and page 1 (start 11) advance because 11 and 21
	 * are at most 25. Page 2 (start 21) returns because 31 exceeds 25, and then neither the table
	 * nor the controls are rebuilt.
	 */
	private void goToNextPage() {
		int pageViewBaseNumber = pageIndex * 10 + 1;
		int all = RootActivityImpl.dataStoreQ.getCategoryList().size();
		if (pageViewBaseNumber + 10 > all) return;
		if (pageViewBaseNumber < all) pageIndex++;
		populateTable();
		updatePageControls();
	}

	/**
	 * Rebuilds the rows for pageIndex, counting 1-based positions and converting them to 0-based
	 * indices in the loop.
	 */
	private void populateTable() {
		//-- テーブルの再構成
		pageTable.removeAllViews();
		// Asks for a collection right after the old rows are dropped.
		System.gc();
		int pageViewBaseNumber = pageIndex * 10 + 1;

		TableLayout.LayoutParams trlp;

		int viewTo = pageIndex * 10 + 10;	//表示上限
		int all = RootActivityImpl.dataStoreQ.getCategoryList().size();
		if (viewTo > all) viewTo = all;
		// With no categories, viewTo is 0 and the start is clamped to 0.
		if (pageViewBaseNumber > viewTo) pageViewBaseNumber = viewTo;

		// Turns the row count into an exclusive end index. With 25 categories on page 2, start 21
		// and viewTo 25 give 4, plus 1 is 5, plus 20 is 25, so indices 20 to 24 are built. A
		// single item (start equals viewTo) counts 1, and an empty list stays at 0.
		int pagePerCount = viewTo - pageViewBaseNumber;    //表示の「X」の位置を計算
		if (viewTo == pageViewBaseNumber && pageViewBaseNumber != 0) {
			pagePerCount = 1;
		} else if (pageViewBaseNumber != 0) {
			pagePerCount++;
		}
		pagePerCount = pagePerCount + (pageIndex * 10);
		// With an empty list the loop runs only for i = -1, and the guard below builds nothing for
		// it.
		for (int i = pageViewBaseNumber - 1; i < pagePerCount; i++) {
			if (i >= 0) {
				CategoryRow row = new CategoryRow(getContext());
				TableRow trow = row.buildRow(i);
				trlp = createTableRowParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
				pageTable.addView(trow, trlp);
			}
		}
		pageTable.invalidate();
	}

	/**
	 * Writes a label such as "21～25（… 25 …）", with the two unit strings from resources around the
	 * total. Previous is disabled on page 0, and next is disabled once the page's last position
	 * equals the list size.
	 */
	private void updatePageControls() {
		//-- ページ数などの表示更新
		int pageViewBaseNumber = pageIndex * 10 + 1;
		String pageInfoStr;
		int viewTo = pageIndex * 10 + 10;	//表示上限
		int all = RootActivityImpl.dataStoreQ.getCategoryList().size();
		if (viewTo > all) viewTo = all;
		if (pageViewBaseNumber > viewTo) pageViewBaseNumber = viewTo;

		// resources is set in onCreate, so this must run after it.
		String before = resources.getString(R.string.table_unit_before);
		String after = resources.getString(R.string.table_unit_after);

		pageInfoStr = String.valueOf(pageViewBaseNumber) + "～" + String.valueOf(viewTo) + "（" + before + " " + all + " " + after + "）";
		pageInfo.setText(pageInfoStr);

		//矢印ボタン
		String strDir;
		if (pageIndex == 0) {
			strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back_disabled.png";
			prevButton.setEnabled(false);
		} else {
			strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back.png";
			prevButton.setEnabled(true);
		}
		// Arrow images are reloaded from files on every update and scaled when the zoom is not 1.
		Bitmap btnImage = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
		if (activity.getZoomScale() != 1.0f) {
			btnImage = CommonMethod.scaleBitmap(btnImage, btnImage.getWidth() * activity.getZoomScale(), btnImage.getHeight() * activity.getZoomScale());
		}
		prevButton.setImageBitmap(btnImage);

		if (viewTo == all) {
			strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next_disabled.png";
			nextButton.setEnabled(false);
		} else {
			strDir = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next.png";
			nextButton.setEnabled(true);
		}
		btnImage = BitmapLoader.loadBitmap(new File(strDir).getAbsolutePath());
		if (activity.getZoomScale() != 1.0f) {
			btnImage = CommonMethod.scaleBitmap(btnImage, btnImage.getWidth() * activity.getZoomScale(), btnImage.getHeight() * activity.getZoomScale());
		}
		nextButton.setImageBitmap(btnImage);
	}

	/*-----------------------------------------
			Runnable i/f
	-----------------------------------------*/
	@Override
	public void run()
	{
		// On the startup thread, the data store is passed to checkAndShowError, and 400 ms pass
		// before the UI work is posted to the main looper.
		try{
			checkAndShowError(RootActivityImpl.dataStoreQ);

			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// rootLayout is null if onDestroy ran during the wait. The controls are then
					// skipped, but the loading dialog is still hidden.
					if (rootLayout != null)
						buildControls();
					activity.setLoadingDialog(false);
					if(null != activity && null != activity.homeFragment)
						activity.setNavigationEnabled(true);
				}
			});
		}
		catch(Exception e){}
	}

	/*=========================================
		Fragment life cycle impl.
	=========================================*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed as the source in each navigateTo call in this class.
		tag = "MenuCategoryFragment";
		activity = (RootActivityImpl) getActivity();
		activity.clearPendingFlag();

		// Cached for updatePageControls, which reads the label's unit strings.
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// An existing view is detached from its old parent and reused, since a view can have only
		// one parent. The startup thread is not started again, so the controls built earlier are
		// kept.
		if(rootLayout != null){
			ViewGroup parent = (ViewGroup)rootLayout.getParent();
			if(parent != null)
				parent.removeView(rootLayout);
			return rootLayout;
		}

		rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

		rootLayout.setBackgroundColor(Color.WHITE);
		// The controls are built later by run, not here, so this returns a view without the table
		// or footer.
		Thread thread = new Thread(this);
		thread.start();

		return rootLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling rootLayout also makes a still-pending startup post skip buildControls.
		if(rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// For each side, a non-negative leftNavigation or rightNavigation sets that side's icon
		// and click action; otherwise fixed states 0 (left) or 2 (right) are applied.
		if(activity != null) {
			activity.clearPendingFlag();
			if(null != activity.homeFragment) {
				if (leftNavigation >= 0) {
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					activity.homeFragment.setLeftIconState(0);
					activity.homeFragment.setLeftClickListener(0);
				}
				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}
			if (activity.contentFragment != null) {
				activity.addNavigationFooter("MENU,", null);
				activity.setContentFragmentVisible(false);
			}

			//--- Analytics ---
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_menu), this.getClass().getName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Lets thumbnails be delivered again after a pause.
		paused = false;
	}
}
