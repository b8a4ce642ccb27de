/*
 * Shows one category's news items as a paged list of eight rows per page. The screen has a header
 * with the category name and a footer with previous and next buttons around a range label.
 * onCreate reads the category from the arguments and shows the loading dialog. onCreateView
 * inflates the root once and starts a background thread; its run checks the data store, waits 400
 * ms, then posts buildViews to the main thread. buildViews creates the header, table and footer,
 * then calls loadNews to fetch the list and draw page zero. prevPage and nextPage change pageIndex
 * and redraw through refreshRows and updateControls.
 */
package jp.gartador.rakuen.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.settings.FavoriteStore.NewsItem;

import java.io.File;
import java.util.ArrayList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

public class NewsListFragment2 extends AbstractCommonFragment implements Runnable{
	/**
	 * categoryId and categoryName come from the CATEGORY_ID and CATEGORY_NAME arguments; the id
	 * selects which list the data store returns, and the name fills the header.
	 */
	int categoryId = 0;
	String categoryName = "";

	
	/**
	 * Root layout, kept across onCreateView calls so the same tree is reused; onDestroy nulls it,
	 * which also makes a still-pending buildViews return without doing anything.
	 */
	RelativeLayout rootView ;

	FrameLayout contentFrame;

	/**
	 * Raw list of NewsItem objects for the category; rows cast each element when binding.
	 */
	ArrayList newsItems ;

	/**
	 * Ten density-independent pixels converted to pixels in onCreate, used for header and row
	 * padding.
	 */
	int padding;
	/**
	 * Zero-based page number; page p covers list indexes 8p to 8p+7.
	 */
	int pageIndex = 0;

	private final int unsetValueA = -1;
	private final int unsetValueB = -1;
	Resources resources;

	RootActivityImpl activity ;

	TableLayout newsTable;
	/**
	 * pageInfoView, prevButton and nextButton are first assigned early in buildViews, then
	 * replaced by the views actually added to the footer.
	 */
	TextView pageInfoView;
	ImageButton prevButton;
	ImageButton nextButton;


	/**
	 * Set in onPause and cleared in onStart; NewsRow.onImageLoaded discards thumbnails that arrive
	 * while it is true.
	 */
	boolean paused = false;

	public NewsListFragment2() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needs arguments holding CATEGORY_ID and CATEGORY_NAME. The loading dialog turned on here
		// is turned off by the runnable that run posts.
		super.onCreate(savedInstanceState);
		tag = "MenuFragment";
		activity = (RootActivityImpl)getActivity();
		activity.clearPendingFlag();
		resources = this.getActivity().getResources();
		activity.setLoadingDialog(true);
		Bundle cArgs = getArguments();
		categoryId = cArgs.getInt("CATEGORY_ID");
		categoryName = cArgs.getString("CATEGORY_NAME");
		// applyDimension turns 10 dp into pixels using the display density, e.g. 20 px at density
		// 2.0.
		padding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics ()));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On a repeat call the existing root is detached from its old parent and returned, since a
		// view can have only one parent; no new thread starts, so the built content is kept.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}
		rootView = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

		rootView.setBackgroundColor(Color.WHITE);

		// run executes on this new thread and posts buildViews back to the main thread, so this
		// method returns before any content exists.
		Thread thread = new Thread(this);
		thread.start();

		return rootView;
	}

	public void onDestroy() {
		// Dropping the list and the root view means a later onCreateView inflates and builds
		// everything again.
		if(newsItems != null){
			newsItems = null;
		}
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		System.gc();
		super.onDestroy();
	}


	
	public void onPause() {
		super.onPause();
		paused = true;
	}

	
	public void onResume() {
		// Restores the header bar's side buttons: a non-negative inherited leftNavigation or
		// rightNavigation selects the icon and action for side 0 or 1, otherwise fixed states 1
		// and 2 are used. It then hides the content fragment and logs a screen view.
		super.onResume();
		if (activity != null){
			activity.clearPendingFlag();
			if (activity.homeFragment != null) {
				if (leftNavigation >= 0) {
					activity.homeFragment.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else {
					activity.homeFragment.setLeftIconState(1);
					activity.homeFragment.setLeftClickListener(1);
				}
				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				}
			}
			// Contentsを消す
			if (activity.contentFragment != null) {
				activity.setContentFragmentVisible(false);
			}
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_menu), this.getClass().getName());
		}
	}

	public void onStart() {
		super.onStart();
		paused = false;
	}


	private void buildViews(){
		// Must run on the main thread. Order matters: pageInfoView and both buttons are created
		// before loadNews because loadNews calls updateControls, which sets text and images on
		// them; the footer views built later replace them, and updateControls runs again at the
		// end.
		if (rootView == null) {
			return;
		}
		ScrollView sv =  (ScrollView)rootView.findViewById(R.id.scrollView1);
		contentFrame = (FrameLayout)sv.findViewById(R.id.news_frame);

		// Text sizes are the 15-unit base times the activity's zoom scale; at zoom 1.2 the header
		// text is set to 18.
		float menuTextSize = 15*activity.getZoomScale();
		float menuControllTextSize = 15*activity.getZoomScale();

		// Bottom margin lifting the page label off the bottom edge; density 2 and zoom 1 give 60
		// px.
		float controllTextMargin = activity.getDensity() * activity.getZoomScale() * 30f;

		newsTable = new TableLayout(this.getActivity());
		{
			final TextView textView = new TextView(this.getActivity());
			// Header height is a tenth of the activity scale factor; the table's top margin below
			// uses the same value so the first row starts under the header.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getScaleFactor() * 0.1));
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			textView.setLayoutParams(lp);
			textView.setPadding(padding, padding, padding / 2, padding);
			textView.setTextSize((int) menuTextSize);

			textView.setTypeface(null, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER_VERTICAL);

			// Ellipsizing to two lines waits for the first global layout, when the view has a
			// width; the listener removes itself so this runs once.
			ViewTreeObserver vto2 = textView.getViewTreeObserver();
			vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.ellipsizeToLines(textView, 2, TextUtils.TruncateAt.END);
				}
			});
			String colorCodeA = "#1C0303";
			textView.setBackgroundColor(Color.parseColor(colorCodeA));
			textView.setText(categoryName);
			textView.setTextColor(Color.WHITE);
			rootView.addView(textView);
			textView.invalidate();
		}

		pageInfoView = new TextView(this.getActivity());
		prevButton = new ImageButton(this.getActivity());
		nextButton = new ImageButton(this.getActivity());

		{

			// Fills newsTable with page zero before the table is added to the frame.
			this.loadNews();



			// Footer bitmap, scaled by zoom whenever zoom is not 1; its height becomes the table's
			// bottom margin so the last row is not hidden behind the footer.
			Bitmap originalPageImg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_footer_bg.png").getAbsolutePath());
			Bitmap drawImg = originalPageImg;
			if (activity.getZoomScale() != 1.0F) {
				drawImg = CommonMethod.scaleBitmap(originalPageImg, originalPageImg.getWidth()*activity.getZoomScale(), originalPageImg.getHeight()*activity.getZoomScale());
			}

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			lp.topMargin = (int) (activity.getScaleFactor() * 0.1);
			lp.bottomMargin = drawImg.getHeight();
			newsTable.setLayoutParams(lp);
			contentFrame.addView(newsTable);

			ImageView bg = new ImageView(this.getActivity());
			bg.setScaleType(ScaleType.FIT_CENTER);
			bg.setImageBitmap(drawImg);
			RelativeLayout.LayoutParams footerBgLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			footerBgLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bg.setLayoutParams(footerBgLp);
			rootView.addView(bg);			

			// Starting image for prevButton; updateControls swaps in the enabled or disabled
			// version.
			Bitmap originalContBack = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back.png").getAbsolutePath());
			Bitmap secondBtnImage = originalContBack;
			if (activity.getZoomScale() != 1.0F) {
				secondBtnImage = CommonMethod.scaleBitmap(originalContBack, originalContBack.getWidth()*activity.getZoomScale(), originalContBack.getHeight()*activity.getZoomScale());
			}
			prevButton = new ImageButton(this.getActivity());

			// setBackground exists from API 16; older devices use setBackgroundDrawable. Clearing
			// the background leaves only the bitmap visible.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				prevButton.setBackgroundDrawable(null);
			} else {
				prevButton.setBackground(null);
			}
			prevButton.setImageBitmap(secondBtnImage);
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					prevPage();
				}
			});

			RelativeLayout.LayoutParams secondControlLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			secondControlLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			secondControlLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			prevButton.setLayoutParams(secondControlLp);
			rootView.addView(prevButton);

			pageInfoView = new TextView(this.getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				pageInfoView.setBackgroundDrawable(null);
			} else {
				pageInfoView.setBackground(null);
			}
			pageInfoView.setTextColor(Color.BLACK);
			pageInfoView.setTextSize((int)menuControllTextSize);
			pageInfoView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			pageInfoView.setText("text");

			// The label spans the full width and centers its text, so it sits between the buttons
			// anchored bottom-left and bottom-right.
			RelativeLayout.LayoutParams rightControlLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rightControlLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rightControlLP.setMargins(0, 0, 0, (int)controllTextMargin);

			pageInfoView.setLayoutParams(rightControlLP);
			rootView.addView(pageInfoView);

			Bitmap originalPageDisabled = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next_disabled.png").getAbsolutePath());
			Bitmap thirdBtnImage = originalPageDisabled;
			if (activity.getZoomScale() != 1.0F) {
				thirdBtnImage = CommonMethod.scaleBitmap(originalPageDisabled, originalPageDisabled.getWidth()*activity.getZoomScale(), originalPageDisabled.getHeight()*activity.getZoomScale());
			}

			nextButton = new ImageButton(this.getActivity());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				nextButton.setBackgroundDrawable(null);
			} else {
				nextButton.setBackground(null);
			}
			nextButton.setImageBitmap(thirdBtnImage);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nextPage();
				}
			});

			RelativeLayout.LayoutParams thirdControlLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			thirdControlLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			thirdControlLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nextButton.setLayoutParams(thirdControlLp);
			rootView.addView(nextButton);

			// Second call, now acting on the label and buttons attached to rootView.
			this.updateControls();
		}
	}

	private void loadNews() {
			// Replaces the list with the data store's items for categoryId, resets to the first
			// page and redraws rows and controls; newsTable, pageInfoView and both buttons must
			// already exist.
			newsItems=null;

			newsItems = RootActivityImpl.dataStoreQ.getMenuList(categoryId);

		pageIndex = 0;
		this.refreshRows();
		this.updateControls();
	}

	private TableLayout.LayoutParams createTableParams(int row, int col){
		// The row and column arguments are not used; every row gets MATCH_PARENT width and height.
		return new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// 1ページ8件ずつ表示する
	private void refreshRows() {
		// from and to are one-based and clamped to the list size, and rows ends up as the
		// exclusive end index. Example: 20 items at pageIndex 2 give from 17, to 20, rows 3+1+16 =
		// 20, so indexes 16 to 19 are drawn.
		newsTable.removeAllViews();
		System.gc();
		int from = (pageIndex * 8) + 1;
		int to = (pageIndex * 8) + 8;
		int total = this.newsItems.size();
		if (to > total) {
			to = total;
		}
		if (from > to) {
			from = to;
		}
		int rows = to - from;
		// With one item on the last page, e.g. 17 items at pageIndex 2, from and to are both 17,
		// rows becomes 1 and then 17, drawing index 16 alone. An empty list clamps from and to to
		// 0, leaves rows at 0 and starts the loop at -1.
		if ((to == from) && (from != 0)) {
			rows = 1;
		} else if (from != 0) {
			rows++;
		}
		rows += pageIndex * 8;

		for (int i = from - 1; i < rows; i++) {
			// Skips index -1, where the loop starts for an empty list.
			if (i >= 0) {
				// Each row is a new NewsRow; bindRow fills it and returns the row itself.
				NewsRow view = new NewsRow(this.getActivity());
				newsTable.addView(view.bindRow(i), createTableParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		newsTable.invalidate();
	}

	/**
	 * One table row per item: thumbnail, text block, optional arrow and alternating background. It
	 * receives its thumbnail through the loader callback and scales it on its own thread as a
	 * Runnable.
	 */
	public class NewsRow extends TableRow implements PalletImageLoader.ImageCallback, Runnable{
		/**
		 * iv is the thumbnail view that run's posted task fills; drawBitmap holds the received
		 * bitmap and is then replaced by its scaled copy.
		 */
		ImageView iv;
		Bitmap drawBitmap;


		PalletImageLoader asyncImageLoader = new PalletImageLoader(NewsListFragment2.this.getActivity());

		public NewsRow(Context context) {
			super(context);

			asyncImageLoader.setCallback(this);
		}

	@SuppressLint("NewApi")
	@Override
	protected void finalize() throws Throwable {
		// When the row is collected, detaches from the loader, clears the thumbnail view and
		// recycles the last bitmap it held.
		try{
			super.finalize();
		}finally{
			asyncImageLoader.setCallback(null);
			if(this.iv != null){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.iv.setBackgroundDrawable(null);
				} else {
					this.iv.setBackground(null);
				}
				this.iv.setImageBitmap(null);
				this.iv = null;
			}
			if(this.drawBitmap != null){
				this.drawBitmap.recycle();
				this.drawBitmap = null;
			}
		}
	}



		private TableRow bindRow(int index) {
			// index is a list index and must lie within newsItems. The thumbnail is a square of
			// 0.281 times the activity scale.
			NewsItem news = (NewsItem)newsItems.get(index);
			iv = new ImageView(NewsListFragment2.this.getActivity());
			iv.setScaleType(ScaleType.FIT_CENTER);
			int defaultSize = (int) (0.281*  activity.getScale());
			// A positive image id is loaded asynchronously and arrives in onImageLoaded; the path
			// is "id=" plus the id, or the bare id when the use_image_v2023_api string is "1".
			// Otherwise a local fallback image is set at once, resized to the square only when
			// zoom is not 1.
			if (news.getImageId() > 0){
				String imageId = String.valueOf(news.getImageId());
				String path = "id="+imageId;
				if(activity.getString(R.string.use_image_v2023_api).equals("1")){
					path = imageId;
				}
				asyncImageLoader.loadImage(NewsListFragment2.this.getActivity(), path,imageId);
			}
			else{
				Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath());
				if (activity.getZoomScale() != 1.0F) {
					bitmap = CommonMethod.scaleBitmap(bitmap, defaultSize, defaultSize);
				}
				iv.setImageBitmap(bitmap);
			}

			LinearLayout info = createInfoLayout(index);

			android.widget.TableRow.LayoutParams ivparams = new android.widget.TableRow.LayoutParams(defaultSize, defaultSize);
			ivparams.setMargins(padding, padding, padding / 2, padding);
			addView(iv, ivparams);


			// Text block width is 0.53 times the activity scale, at full row height.
			TableRow.LayoutParams iparams = new android.widget.TableRow.LayoutParams((int) (0.53 * activity.getScale()), LayoutParams.MATCH_PARENT);
			iparams.setMargins(padding / 2, padding / 2, 0, padding / 2);

			addView(info, iparams);
			// The arrow and, further down, the click listener are added only for items that have
			// detail.
			if (news.hasDetail()) {
				Bitmap originalImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next.png").getAbsolutePath());
				Bitmap drawImage = originalImage;
				if (activity.getZoomScale() != 1.0F) {
					drawImage = CommonMethod.scaleBitmap(originalImage, originalImage.getWidth() * activity.getZoomScale(), originalImage.getHeight() * activity.getZoomScale());
				}
				ImageView ivRT = new ImageView(NewsListFragment2.this.getActivity());
				ivRT.setImageBitmap(drawImage);
				android.widget.TableRow.LayoutParams iparamsRT = new android.widget.TableRow.LayoutParams(drawImage.getWidth(), drawImage.getHeight());
				iparamsRT.rightMargin = (int) (0.03 * activity.getScale());

				iparamsRT.gravity = Gravity.CENTER | Gravity.RIGHT;
				addView(ivRT, iparamsRT);
			}

			// Even indexes get the white background and odd ones the gray. Since this is the list
			// index, the pattern carries across pages: page two starts at index 8, white.
			if ((index % 2) == 0) {
				Bitmap originalImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_bg_white.png").getAbsolutePath());
				Drawable bg = new BitmapDrawable(resources, originalImage);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackgroundDrawable(bg);
				} else {
					this.setBackground(bg);
				}
			} else {
				Bitmap originalImage = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_bg_gray.png").getAbsolutePath());
				Drawable bg = new BitmapDrawable(resources, originalImage);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					this.setBackgroundDrawable(bg);
				} else {
					this.setBackground(bg);
				}
			}
			if (news.hasDetail()) {
				final int menuId = news.getMenuId();
				// Tapping opens the detail screen with this item's menu id and the current
				// category.
				this.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Bundle args = new Bundle();
						args.putInt("MENU_ID", menuId);
						args.putInt("CATEGORY_ID", categoryId);

						callback.navigateTo(tag, "move_menu_detail", args);
					}
				});
			}
			return this;
		}

		private LinearLayout createInfoLayout(final int index) {
			// Stacks title, content and an optional phone line. Margins scale with density times
			// zoom, e.g. 10 x 2.0 x 1.0 = 20 px.
			NewsItem news = (NewsItem)newsItems.get(index);
			float fScale =  activity.getDensity() * activity.getZoomScale();

			LinearLayout res = new LinearLayout(NewsListFragment2.this.getActivity());
			res.setOrientation(LinearLayout.VERTICAL);

			TextView textV = new TextView(NewsListFragment2.this.getActivity());
			textV.setTextSize((int)(12*activity.getZoomScale()));

			textV.setTypeface(null, Typeface.BOLD);
			textV.setTextColor(Color.rgb(0x40, 0x40, 0x40));
			// The title is limited to three lines and the content below to two, each ellipsized
			// once after the first layout pass.
			ViewTreeObserver vto = textV.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					textV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.ellipsizeToLines(textV, 3, TextUtils.TruncateAt.END);
				}
			});
			textV.setText(news.getTitle());
			LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textLayoutParam.topMargin = (int)(10 * fScale);
			textV.setLayoutParams(textLayoutParam);
			res.addView(textV);
			textV.invalidate();

			TextView textV2 = new TextView(NewsListFragment2.this.getActivity());
			textV2.setTextSize((int)(10*activity.getZoomScale()));
			textV2.setTextColor(Color.rgb(0x5d, 0x5d, 0x5d));
			ViewTreeObserver vto2 = textV2.getViewTreeObserver();
			vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					textV2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					CommonMethod.ellipsizeToLines(textV2, 2, TextUtils.TruncateAt.END);
				}
			});
			textV2.setText(news.getContent());
			LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			timeLp.topMargin = (int)(10 * fScale);
			textV2.setLayoutParams(timeLp);
			res.addView(textV2);

			// Only the first comma-separated number is shown; an empty string splits to one empty
			// element, which the check below rejects, so no phone line is added.
			String[] tels = news.getPhoneNumbers().split(",");

			// The phone line also needs the app-wide phone feature enabled.
			if (activity.appInfo.isTelEnabled()	&& tels.length != 0 && !tels[0].equals("")) {
				LinearLayout telLayout = new LinearLayout(NewsListFragment2.this.getActivity());
				telLayout.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tlp.topMargin = (int)(10 * fScale);
				telLayout.setLayoutParams(tlp);
				Bitmap originalTelImg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "menu/menu-list_tel.png").getAbsolutePath());

				Bitmap telImg = originalTelImg;
				if (activity.getZoomScale() != 1.0F) {
					telImg = CommonMethod.scaleBitmap(originalTelImg, originalTelImg.getWidth()*activity.getZoomScale(), originalTelImg.getHeight()*activity.getZoomScale());
				}

				ImageView tel_iv = new ImageView(NewsListFragment2.this.getActivity());
				tel_iv.setImageBitmap(telImg);

				LinearLayout.LayoutParams telParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				telParam.topMargin = (int)(0.008 * activity.getScale());
				tel_iv.setLayoutParams(telParam);
				telLayout.addView(tel_iv);
				final String telNumber = tels[0];
				TextView telNumText = new TextView(NewsListFragment2.this.getActivity());
				telNumText.setText(" " + telNumber);
				telNumText.setTextColor(Color.rgb(0x40, 0x40, 0x40));
				telLayout.addView(telNumText);

				// Tapping the line dials the number through the activity.
				telLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!telNumber.equals("")) {
							activity.callPhoneNumber(telNumber);
						}
					}
				});
				res.addView(telLayout);

			}
			return res;
		}

		@Override
		public void onImageLoaded(Bitmap bitmap, String path) {
			if(path.equals("maintenance")) {
				callback.navigateTo(tag, "maintenance", null);

				return;
			}
			if (bitmap == null) {
				return;
			}
			if(paused)return;
			this.drawBitmap = bitmap;

			Thread t =  new Thread(this);
			t.start();

		}

		@Override
		public void run() {
			try{
				float wantSizef = (int)(0.281*  activity.getScale());

				float x = wantSizef / (float)drawBitmap.getWidth();
				float y = wantSizef / (float)drawBitmap.getHeight();

				float ratio = Math.min(x,y);

				if(ratio != 0.0f){
					drawBitmap = CommonMethod.scaleBitmap(drawBitmap, drawBitmap.getWidth() * ratio, drawBitmap.getHeight() * ratio);
				}

				Handler mainThread = new Handler(Looper.getMainLooper());

				Runnable r = new Runnable(){
					public void run(){
						// iv is null once finalize has run.
						if(iv != null){
							iv.setImageBitmap(drawBitmap);
						}
					}
				};

				mainThread.post(r);

			}catch(Exception e){
				return;
			}
		}
	}

	private void updateControls() {
		// Uses the same from and to as refreshRows. With 20 items at pageIndex 1 the label reads
		// 9～16 followed by the total 20 between the two unit strings in full-width parentheses.
		int from = (pageIndex * 8) + 1;
		int to = (pageIndex * 8) + 8;
		int total = this.newsItems.size();
		if (to > total) {
			to = total;
		}
		if (from > to) {
			from = to;
		}
		String unitBefore = resources.getString(R.string.table_unit_before);
		String unitAfter = resources.getString(R.string.table_unit_after);

		String info = String.valueOf(from) + "\uff5e" + String.valueOf(to) + "\uff08" + unitBefore + " " + String.valueOf(total) + " " + unitAfter + "\uff09";
		pageInfoView.setText(info);

		String secondContBackUrl;
		// prev is disabled on the first page. next is disabled when the page reaches the last
		// item, which includes an empty list where both are 0. The button images are reloaded and
		// zoom-scaled on every call.
		if (this.pageIndex == 0) {
			secondContBackUrl = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back_disabled.png";
			this.prevButton.setEnabled(false);
		} else {
			secondContBackUrl = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_back.png";
			this.prevButton.setEnabled(true);
		}
		Bitmap originalContBackImage = BitmapLoader.loadBitmap(new File(secondContBackUrl).getAbsolutePath());
		Bitmap secondContBackImage = originalContBackImage;
		if (activity.getZoomScale() != 1.0F) {
			secondContBackImage = CommonMethod.scaleBitmap(originalContBackImage, originalContBackImage.getWidth()*activity.getZoomScale(), originalContBackImage.getHeight()*activity.getZoomScale());
		}
		this.prevButton.setImageBitmap(secondContBackImage);

		String thirdContBackUrl;
		if (to == total) {
			thirdContBackUrl = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next_disabled.png";
			this.nextButton.setEnabled(false);
		} else {
			thirdContBackUrl = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/menu/menu_controll_next.png";
			this.nextButton.setEnabled(true);
		}
		Bitmap originalThirdContBackUrlImage = BitmapLoader.loadBitmap(new File(thirdContBackUrl).getAbsolutePath());
		Bitmap thirdContBackUrlImage = originalThirdContBackUrlImage;
		if (activity.getZoomScale() != 1.0F) {
			thirdContBackUrlImage = CommonMethod.scaleBitmap(originalThirdContBackUrlImage, originalThirdContBackUrlImage.getWidth()*activity.getZoomScale(), originalThirdContBackUrlImage.getHeight()*activity.getZoomScale());
		}
		this.nextButton.setImageBitmap(thirdContBackUrlImage);
	}

	// Prevボタンが押された時の処理
	private void prevPage() {
		// Stays at zero on the first page, but rows and controls are redrawn either way.
		if (this.pageIndex > 0) {
			this.pageIndex--;
		}

		this.refreshRows();
		this.updateControls();
		return;
	}

	// Nextボタンが押された時の処理
	private void nextPage() {
		// from is the first one-based number on the current page, so from + 8 > total means this
		// page already reaches the last item. With 16 items, page 0 gives 9, which is not over 16,
		// so it advances; page 1 gives 17, which is, so it stops.
		int from = (this.pageIndex * 8) + 1;
		int total = this.newsItems.size();
		if (from + 8 > total) {
			return;
		}
		if (from < total) {
			this.pageIndex++;
		}

		this.refreshRows();
		this.updateControls();
		return;
	}

	@Override
	public void run() {
		try {
			this.checkAndShowError(RootActivityImpl.dataStoreQ);
			Thread.sleep(400L);
			Handler mainThread = new Handler(Looper.getMainLooper());
			Runnable r = new Runnable() {
				public void run() {
					buildViews();
					activity.setLoadingDialog(false);
					// Navigation is re-enabled only when the home fragment exists.
					if (activity != null && activity.homeFragment != null) {
						activity.setNavigationEnabled(true);
					}
				}
			};
			mainThread.post(r);
		} catch (Exception e) {
		}
	}
}
